/*
 * Covers the messaging role and the call rules that need no call: the headless service that
 * answers a call with a text, the app's SENDTO screen, and CallMgmt's reply text and pending
 * outbound goal. Each SMS test grants SEND_SMS and turns on the telephony messaging feature before
 * acting, then reads the last sent message from the SmsManager shadow.
 */
package com.privarix.app.roles

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.widget.EditText
import com.privarix.app.roles.call.CallMgmt
import com.privarix.app.roles.sms.HeadlessSmsSendService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsAndCallRulesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun respondViaMessageSendsTheTextToTheCaller() {
        shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
        // A phone: SmsManager refuses to work on a device without SMS.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // The recipient comes from the smsto: URI and the body from EXTRA_TEXT.
        val intent = Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234"))
            .putExtra(Intent.EXTRA_TEXT, "Can't talk now, I'll call you back")
        // startCommand(0, 1) delivers the intent once, with no flags and start id 1.
        Robolectric.buildService(HeadlessSmsSendService::class.java, intent).create().startCommand(0, 1)
        val sent = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("5551234", sent.destinationAddress)
        assertEquals("Can't talk now, I'll call you back", sent.text)
    }

    @Test
    fun theSmsRoleQualifiesAndItsSendtoScreenSendsTheText() {
        assertTrue(RoleHooks.qualified(ctx, RoleHooks.COMMS.first { it.short == "SMS" }))
        shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Setting the package keeps resolution within this app, so the activity found is the app's
        // own SENDTO handler, whatever its class name.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550101")).setPackage(ctx.packageName)
        val target = ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name
        val a = Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent).setup().get()
        // The second EditText in tree order is taken as the message field.
        views<EditText>(a.window.decorView)[1].setText("On my way")
        clickLabelled(a.window.decorView, ctx.getString(com.privarix.app.R.string.fmd_sms_send_cd))
        val sent = shadowOf(ctx.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("5550101" to "On my way", sent.destinationAddress to sent.text)
    }

    @Test
    fun aDeclinedSpamCallGetsNoTextBackAndAPendingGoalMatchesOnlyItsNumberWhileFresh() {
        // Spam gives no text at all, while a custom reason is trimmed before it fills the
        // template, so " at the dentist " becomes "at the dentist".
        assertNull(CallMgmt.smsText(ctx, "Sam", CallMgmt.Reason.SPAM, null))
        assertEquals(ctx.getString(com.privarix.app.R.string.c1010_sms_text, "Sam", "at the dentist"),
            CallMgmt.smsText(ctx, "Sam", CallMgmt.Reason.CUSTOM, " at the dentist "))

        // At 2000 the goal is 1000 ms old: a different number gets nothing, while "(555) 123-4567"
        // matches "+1 555 123 4567" despite the punctuation and the country prefix.
        CallMgmt.pendingOut = Triple("+1 555 123 4567", "book a table", 1_000L)
        assertNull(CallMgmt.takePendingFor("5559999999", 2_000L))
        assertEquals("book a table", CallMgmt.takePendingFor("(555) 123-4567", 2_000L))
        CallMgmt.pendingOut = Triple("5551234567", "late", 1_000L)
        // At 120,001 ms old the goal is stale: nothing is returned, and the stale goal is cleared.
        assertNull(CallMgmt.takePendingFor("5551234567", 1_000L + 120_001L))
        assertNull(CallMgmt.pendingOut)
    }
}
