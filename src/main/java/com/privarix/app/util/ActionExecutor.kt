/*
 * Runs one gesture action and turns every result or failure into an ActionOutcome. execute starts
 * runAction on a shared background scope and toasts only failures. runAction renders templates for
 * dynamic types, checks availability, then tries the edition handler, Actions3 and the legacy
 * dispatch in turn, stopping at the first non-null result. Outputs with valid names go into the
 * run's variable scope. Legacy actions switch to the main or IO dispatcher by type, and the torch
 * state lives in a companion field shared by every instance.
 */
package com.privarix.app.util

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionCategory
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.RuleOptions
import com.privarix.app.data.model.Variable
import com.privarix.app.edition.Edition
import com.privarix.app.engine.MagicValues
import com.privarix.app.engine.RunContext
import com.privarix.app.engine.Templates
import com.privarix.app.engine.VarScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ActionExecutor — executes a [GestureAction] and returns an [ActionOutcome]. Failures are caught
 * and reported as an unsuccessful [ActionOutcome] instead of being thrown.
 *
 * The edition gets the first chance to handle an action, then [Actions3], then the legacy handlers.
 */
class ActionExecutor(private val context: Context) {

    /**
     * Members here are shared by all ActionExecutor instances, so the background scope and the
     * torch flag are process-wide.
     */
    companion object {
        const val ACTION_START_VOICE = "com.privarix.app.START_VOICE"

        // Simple CoroutineScope so callers can fire-and-forget without managing Job lifecycle.
        private val bg = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        // Tracks the current on/off torch state locally.
        @Volatile private var torchOn = false
    }

    /**
     * Toasts need the main looper, so showToast posts through this handler and can be called from
     * any dispatcher.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Fire-and-forget: runs on a background coroutine so the calling thread (gesture/service) stays non-blocking. */
    fun execute(action: GestureAction) {
        // Because the scope uses a SupervisorJob, a failure in one launched action does not cancel
        // actions launched by other execute calls.
        bg.launch {
            val outcome = runAction(action)
            // Only toast on failure.
            if (!outcome.ok) showToast(outcome.message)
        }
    }

    /**
     * Execute [action] (templates rendered first for dynamic action types) and store the outcome's
     * outputs as variables in the run's scope.
     */
    suspend fun runAction(action: GestureAction, context: RunContext? = null): ActionOutcome = try {
        // Rendering returns a copy with param and extra filled in, and the type is unchanged, so
        // the availability check below sees the same type.
        val resolved = if (action.type.dynamic) render(action, context) else action
        // Without a caller's context, a throwaway context with an empty scope is built, so the
        // outputs stored below are discarded when this call returns.
        val runContext = context ?: RunContext(0L, "", RuleOptions(), VarScope(emptyList()))
        val outcome = if (!resolved.type.available) {
            ActionOutcome(false, string(R.string.act_unavailable_here))
        } else {
            // A null result from a handler means it does not take this type, and the next one is
            // tried. runLegacy never returns null, so it ends the chain.
            Edition.runEditionAction(this.context, resolved, runContext)
                ?: Actions3.run(this.context, resolved, runContext)
                ?: runLegacy(resolved)
        }
        if (outcome.outputs.isNotEmpty()) {
            for ((key, value) in outcome.outputs) {
                // Output keys that fail Variable.validName are skipped without any error.
                if (Variable.validName(key)) runContext.scope.set(key, value)
            }
        }
        outcome
    } catch (e: CancellationException) {
        // CancellationException is rethrown so coroutine cancellation still propagates. Otherwise
        // the generic Exception branch would catch it and report it as an ordinary failure.
        throw e
    } catch (e: SecurityException) {
        // A null exception message falls back to the exception's simple class name, e.g.
        // "SecurityException".
        ActionOutcome(false, string(R.string.act_err_security, e.message ?: e.javaClass.simpleName))
    } catch (e: Exception) {
        ActionOutcome(false, string(R.string.act_err_generic, e.message ?: e.javaClass.simpleName))
    }

    /**
     * Currently the same as runAction, with the same scope writes.
     */
    suspend fun test(action: GestureAction, context: RunContext? = null): ActionOutcome = runAction(action, context)

    fun toast(msg: String) {
        showToast(msg)
    }

    /**
     * Builds the value resolver from the run's scope and trigger map. With a null context, the
     * scope is null and the trigger map is empty.
     */
    private fun render(action: GestureAction, runContext: RunContext?): GestureAction {
        val resolver = MagicValues.resolver(context, runContext?.scope, runContext?.trigger ?: emptyMap())
        // A null string stays null rather than being rendered.
        fun t(s: String?): String? = s?.let { Templates.render(it, resolver) }
        // Variable actions and system settings keep their raw param.
        val param = if (action.type.category != ActionCategory.VARIABLES && action.type != ActionType.SYS_SETTING) {
            // A null param becomes an empty string after rendering.
            t(action.param) ?: ""
        } else {
            action.param
        }
        // For READ_TEXT the extra is passed through unrendered.
        val extra = if (action.type == ActionType.UI_INTERACTION && action.mode == "READ_TEXT") action.extra else t(action.extra)
        return action.copy(param = param, extra = extra)
    }

    /**
     * Runs last in the chain and catches its own exceptions with the same mapping as runAction,
     * plus cancellation rethrow.
     */
    private suspend fun runLegacy(action: GestureAction): ActionOutcome = try {
        when (action.type) {
            ActionType.MEDIA_PLAY, ActionType.MEDIA_PAUSE, ActionType.MEDIA_NEXT, ActionType.MEDIA_PREV,
            ActionType.MEDIA_FWD, ActionType.MEDIA_BACK, ActionType.MEDIA_TOGGLE -> {
                // The outer branch only admits the seven media types, so else here can only be
                // MEDIA_TOGGLE.
                val cmd = when (action.type) {
                    ActionType.MEDIA_PLAY -> MediaControl.Cmd.PLAY
                    ActionType.MEDIA_PAUSE -> MediaControl.Cmd.PAUSE
                    ActionType.MEDIA_NEXT -> MediaControl.Cmd.NEXT
                    ActionType.MEDIA_PREV -> MediaControl.Cmd.PREV
                    ActionType.MEDIA_FWD -> MediaControl.Cmd.FWD
                    ActionType.MEDIA_BACK -> MediaControl.Cmd.BACK
                    else -> MediaControl.Cmd.TOGGLE
                }
                val ok = MediaControl.run(context, cmd)
                ActionOutcome(ok, MediaControl.label(context, cmd))
            }
            ActionType.UI_INTERACTION -> UiInteraction.perform(context, action)
            ActionType.YT_PLAY -> {
                // The param is split into a target and an extra value before playback.
                val (target, extra) = YouTubePlay.splitParam(action.param)
                YouTubePlay.play(context, target, extra)
            }
            ActionType.APP_ACTIVITY -> AppActivities.launch(context, action.param)
            // The unlock screen is started on the main thread, and its outcome succeeds only if
            // start reports true.
            ActionType.SYS_UNLOCK -> withContext(Dispatchers.Main) {
                val started = UnlockActivity.start(context)
                ActionOutcome(started, context.getString(R.string.a_sys_unlock))
            }
            ActionType.SYS_BLUETOOTH, ActionType.SYS_DND, ActionType.SYS_BRIGHTNESS, ActionType.SYS_HOTSPOT,
            ActionType.SYS_SCREEN_READER, ActionType.SYS_A11Y_SERVICE, ActionType.SYS_MOBILE_DATA ->
                withContext(Dispatchers.IO) { Edition.runSystemAction(context, action) }
            else -> withContext(Dispatchers.Main) { runSimple(action) }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: SecurityException) {
        ActionOutcome(false, string(R.string.act_err_security, e.message ?: e.javaClass.simpleName))
    } catch (e: Exception) {
        ActionOutcome(false, string(R.string.act_err_generic, e.message ?: e.javaClass.simpleName))
    }

    /**
     * All user-facing messages go through L10n.str, with args filling the resource's placeholders.
     */
    private fun string(@StringRes id: Int, vararg args: Any): String = L10n.str(context, id, *args)

    /** The simple actions, each folded into an [ActionOutcome]. */
    private fun runSimple(action: GestureAction): ActionOutcome = try {
        when (action.type) {
            ActionType.OPEN_APP -> openApp(action.param)
            ActionType.CALL_CONTACT, ActionType.DIAL_NUMBER -> callOrDial(action.param, action.type, action.displayLabel)
            ActionType.TOGGLE_FLASHLIGHT -> toggleFlash()
            // A blank param falls back to the action's display label, and the outcome is always
            // reported as successful.
            ActionType.SHOW_TOAST -> { showToast(action.param.ifBlank { action.displayLabel }); ActionOutcome(true, string(R.string.act_toast_shown)) }
            ActionType.START_VOICE -> Edition.startVoice(context)
            // Shows the param in a toast and reports it as the result.
            ActionType.CUSTOM_INTENT -> {
                showToast(string(R.string.act_custom_toast, action.param))
                ActionOutcome(true, string(R.string.act_custom_result, action.param))
            }
            else -> ActionOutcome(false, string(R.string.act_unavailable_here))
        }
    } catch (e: SecurityException) {
        ActionOutcome(false, string(R.string.act_err_security, e.message ?: e.javaClass.simpleName))
    } catch (e: ActivityNotFoundException) {
        // Raised when startActivity finds no app for the intent.
        ActionOutcome(false, string(R.string.act_err_no_app))
    } catch (e: Exception) {
        ActionOutcome(false, string(R.string.act_err_generic, e.message ?: e.javaClass.simpleName))
    }

    /**
     * The number is URI-encoded after "tel:", so "555 1234" becomes "tel:555%201234".
     */
    private fun callOrDial(number: String, type: ActionType, label: String): ActionOutcome {
        if (number.isBlank()) return ActionOutcome(false, string(R.string.act_no_number))
        val uri = Uri.parse("tel:" + Uri.encode(number))
        val name = label.ifBlank { number }
        return if (type == ActionType.CALL_CONTACT) {
            // Without CALL_PHONE, the dialer opens instead and the outcome is unsuccessful, so
            // execute shows the message as a toast.
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) {
                context.startActivity(Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                ActionOutcome(true, string(R.string.act_calling, name))
            } else {
                context.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                ActionOutcome(false, string(R.string.act_call_no_perm, name))
            }
        } else {
            // DIAL_NUMBER only opens the dialer and needs no permission.
            context.startActivity(Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ActionOutcome(true, string(R.string.act_dial_opened, name))
        }
    }

    /**
     * The package name is used as given. A package with no launch intent yields an unsuccessful
     * outcome instead of an exception.
     */
    private fun openApp(packageName: String): ActionOutcome {
        if (packageName.isBlank()) return ActionOutcome(false, string(R.string.act_no_app_selected))
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: return ActionOutcome(false, string(R.string.act_app_missing, packageName))
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return ActionOutcome(true, string(R.string.act_app_opened, packageName))
    }

    private fun showToast(msg: String) {
        mainHandler.post {
            // The toast uses L10n.ctx, so it follows the same locale handling as the messages.
            Toast.makeText(L10n.ctx(context), msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the first camera whose FLASH_INFO_AVAILABLE is true. The flag only reflects toggles
     * made here, so the first call turns the torch on even if it is already lit.
     */
    private fun toggleFlash(): ActionOutcome {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return ActionOutcome(false, string(R.string.act_no_flash))
            // The flag is flipped before setTorchMode. With it false, the first call passes true
            // and reports "on", and the next call passes false and reports "off".
            torchOn = !torchOn
            cameraManager.setTorchMode(cameraId, torchOn)
            ActionOutcome(true, string(if (torchOn) R.string.act_flash_on else R.string.act_flash_off))
        } catch (e: Exception) {
            ActionOutcome(false, string(R.string.act_flash_err, e.message ?: e.javaClass.simpleName))
        }
    }
}
