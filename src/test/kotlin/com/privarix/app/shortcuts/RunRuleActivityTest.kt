package com.privarix.app.shortcuts

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.awaitToast
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.lightning.LightningActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A shortcut names a stored rule by its id. Nothing is exposed to shortcuts (SrShortcuts.exposed
 * is fail-closed), so knowing the id is not enough: the activity refuses, says so and runs nothing.
 */
@RunWith(RobolectricTestRunner::class)
class RunRuleActivityTest {
    private val app = RuntimeEnvironment.getApplication() as PrivaRixApp

    @Test
    fun aStoredRulesIdFromAnUntrustedShortcutIsRefusedAndTheRuleDoesNotRun() {
        val id = runBlocking {
            app.ruleRepository.save(gesture = "SHORTCUT", name = "Greeting",
                actions = listOf(GestureAction(ActionType.SHOW_TOAST, param = "ran")), conditions = emptyList())
        }
        val intent = Intent(app, RunRuleActivity::class.java).putExtra("rule", "rule:$id")
        val activity = Robolectric.buildActivity(RunRuleActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
        // The refusal is told once the rule list is read on another thread (its time varies).
        val refused = app.getString(R.string.sr_not_exposed)
        assertTrue(awaitToast(refused))
        assertFalse(ShadowToast.showedToast("ran"))
    }

    @Test
    fun theChatShortcutOpensTheAssistantsScreenWithoutAVoiceTurn() {
        // A trusted caller: the screen reader, signed like the app.
        val sig = arrayOf(Signature("0123abcd"))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = sig
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.privarix.sr.reader"; signatures = sig })
        val call = Robolectric.buildActivity(RunRuleActivity::class.java, Intent(app, RunRuleActivity::class.java).putExtra("rule", SrShortcuts.CHAT))
        shadowOf(call.get()).setCallingPackage("com.privarix.sr.reader")
        val started = shadowOf(call.create().get()).nextStartedActivity
        assertEquals(LightningActivity::class.java.name, started.component?.className)
        assertFalse(started.getBooleanExtra("lt.voice", true))
    }
}
