/*
 * Defines the communication roles the app can take (SMS, dialer, call screening, wallet) and
 * checks each against the device and this package. Every COMMS entry pairs a system role with a
 * short name, label, minimum SDK, request code and the handler intents that role needs. qualified
 * checks the SDK floor and that each needed intent resolves to a component of the right kind
 * inside this package. held asks RoleManager whether the role is already granted, and openIntent
 * builds an in-package intent for the role's OPEN action. The object keeps no mutable state.
 */
package com.privarix.app.roles

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.provider.Telephony
import android.telecom.CallScreeningService
import android.telecom.InCallService
import com.privarix.app.R

/** Communication roles this app can take, with capability checks and open intents. */
object RoleHooks {

    /**
     * Request codes 604 to 607 differ per role, so a result can be matched to its entry; wallet
     * needs API 34, the others API 29.
     */
    val COMMS = listOf(
            CommsRole(
            RoleManager.ROLE_SMS, "SMS", R.string.fmd_role_sms, 29, 604,
            required = listOf(
                Pair(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION),
                    RoleHooks.Kind.RECEIVER),
                Pair(Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                    .setType("application/vnd.wap.mms-message"), RoleHooks.Kind.RECEIVER),
                Pair(Intent(android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                    android.net.Uri.parse("smsto:1")), RoleHooks.Kind.SERVICE),
                Pair(Intent(Intent.ACTION_SENDTO,
                    android.net.Uri.parse("smsto:1")), RoleHooks.Kind.ACTIVITY))),
            CommsRole(
            RoleManager.ROLE_DIALER, "DIALER", R.string.fmd_role_dialer, 29, 605,
            required = listOf(
                Pair(Intent(Intent.ACTION_DIAL), RoleHooks.Kind.ACTIVITY),
                Pair(Intent(InCallService.SERVICE_INTERFACE), RoleHooks.Kind.SERVICE))),
            CommsRole(
            RoleManager.ROLE_CALL_SCREENING, "CALL_SCREENING",
            R.string.fmd_role_call_screen, 29, 606,
            required = listOf(
                Pair(Intent(CallScreeningService.SERVICE_INTERFACE),
                    RoleHooks.Kind.SERVICE))),
            CommsRole(
                RoleManager.ROLE_WALLET, "WALLET", R.string.fmd_role_wallet_payment, 34,
            607,
            required = listOf(
                Pair(Intent(HostApduService.SERVICE_INTERFACE),
                    RoleHooks.Kind.SERVICE))))

    /**
     * For example, short "SMS" gives "com.privarix.roles.OPEN.SMS".
     */
    fun openAction(short: String): String = "com.privarix.roles.OPEN.$short"


    /**
     * Returns false below API 29, where RoleManager is absent, and also when the service is null
     * or the call throws.
     */
    fun held(context: Context, role: CommsRole): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val rm = context.getSystemService(RoleManager::class.java)
            rm?.isRoleHeld(role.role) == true
        } catch (_: Exception) { false }
    }

    /** Qualified only if (1) SDK ≥ the role's minimum, (2) every required
     *  handler for that role resolves within this package. */
    fun qualified(context: Context, role: CommsRole): Boolean {
        if (Build.VERSION.SDK_INT < role.minSdk) return false
        val pm = context.packageManager
        // all() stops at the first requirement that does not resolve. For the dialer on API 30, a
        // package with an ACTION_DIAL activity but no InCallService gets false.
        return role.required.all { req ->
            val i = Intent(req.first).setPackage(context.packageName)
            // A lookup that throws counts as unresolved rather than escaping to the caller.
            try {
                when (req.second) {
                    // Intent(req.first) made a copy above, so adding CATEGORY_DEFAULT here leaves
                    // the shared COMMS intent unchanged.
                    RoleHooks.Kind.ACTIVITY -> pm.queryIntentActivities(
                        i.addCategory(Intent.CATEGORY_DEFAULT),
                        PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()
                    RoleHooks.Kind.SERVICE -> pm.queryIntentServices(i, 0).isNotEmpty()
                    RoleHooks.Kind.RECEIVER -> pm.queryBroadcastReceivers(i, 0).isNotEmpty()
                }
            } catch (_: Exception) { false }
        }
    }

    /**
     * Returns null unless some activity in this package handles the action, for example
     * "com.privarix.roles.OPEN.DIALER" for the dialer entry.
     */
    fun openIntent(context: Context, role: CommsRole): Intent? {
        val i = Intent(openAction(role.short)).setPackage(context.packageName)
        return if (context.packageManager.queryIntentActivities(i, 0).isEmpty()) null else i
    }

    data class CommsRole(
        val role: String,
        val short: String,
        val label: Int,
        val minSdk: Int,
        val reqCode: Int,
        val required: List<Pair<Intent, Kind>>,
    )

    /** Component type a required handler intent must resolve to. */
    enum class Kind {
        /**
         * Chooses which PackageManager query qualified uses for a requirement.
         */
        ACTIVITY,
        RECEIVER,
        SERVICE,
    }
}
