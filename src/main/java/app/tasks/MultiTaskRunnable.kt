package app.tasks

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.bralavan.screenreader.service.Speech
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract

/**
 * Runnable that performs one of several deferred calls, chosen by [kind],
 * using [intArg], [firstArg] and [secondArg].
 */
class MultiTaskRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val intArg: Int,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
) : Runnable {

    /**
     * Kind 2 hands the speech object and text to Speech.watchdogFire together with intArg.
     */
    constructor(intArg: Int, speech: Speech?, text: String?) : this(2, intArg, speech, text)

    /**
     * Matches the four-argument constructor below, but takes intArg second; both store every value
     * in the same fields, only the parameter order differs.
     */
    constructor(firstArg: Any?, intArg: Int, secondArg: Any?, kind: Int) : this(kind, intArg, firstArg, secondArg)

    constructor(firstArg: Any?, secondArg: Any?, intArg: Int, kind: Int) : this(kind, intArg, firstArg, secondArg)

    override fun run() {
        // Each branch casts firstArg and secondArg to the types it expects, so a kind paired with
        // the wrong argument types fails with ClassCastException when run, not when built.
        when (kind) {
            0 -> {
                val listObj = firstArg as ActionsRunnable
                val target = listObj.target
                val value = secondArg as java.io.Serializable
                target.onValue(intArg, value)
            }
            1 -> {
                val service = firstArg as com.bralavan.screenreader.service.ReaderService
                val tap = secondArg as com.bralavan.screenreader.service.OcrBasics.TapPt
                val arg = intArg
                com.bralavan.screenreader.service.ReaderService.performOcrTap(service, tap, arg)
            }
            2 -> {
                val sp = firstArg as com.bralavan.screenreader.service.Speech
                val text = secondArg as String
                val arg = intArg
                com.bralavan.screenreader.service.Speech.watchdogFire(arg, sp, text)
            }
            3 -> {
                val sounds = firstArg as com.bralavan.screenreader.service.Sounds
                val activity = secondArg as com.bralavan.screenreader.ui.MainActivity
                val idx = intArg
                com.bralavan.screenreader.ui.MainActivity.onSoundsChanged(sounds, activity, idx)
            }
            4 -> {
                val activity = firstArg as com.bralavan.screenreader.ui.MainActivity
                val idx = intArg
                val uri = secondArg as android.net.Uri
                com.bralavan.screenreader.ui.MainActivity.importInto2(activity, idx, uri)
            }
            5 -> {
                // Kind 5 delivers a result to a registered callback only if its key's launch is
                // still recorded; otherwise the value is stored for later pickup.
                val wrap = secondArg as ActivityResultContract.SynchronousResult<Any?>
                val registry = firstArg as ActivityResultRegistry
                val rc = intArg
                val dispatchedValue = wrap.value
                // An unknown request code is dropped silently. With no callback yet, any older
                // pending result for this key is discarded and the new value is kept, replacing an
                // earlier one. Removing the key from the launched keys first means a second
                // delivery for the same launch finds nothing and never calls the callback again.
                registry.dispatchResult(rc, dispatchedValue)
            }
            else -> {
                // Every kind not matched above takes this branch, so its secondArg must be a
                // SendIntentException.
                val exception = secondArg as IntentSender.SendIntentException
                val registry = firstArg as ActivityResultRegistry
                val rc = intArg
                // The failure is reported as a cancelled result whose intent carries the exception
                // under the intent-sender request action and extra.
                val failedIntent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                registry.dispatchResult(rc, Activity.RESULT_CANCELED, failedIntent)
            }
        }
    }
}
