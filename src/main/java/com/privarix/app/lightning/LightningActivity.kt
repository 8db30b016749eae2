/*
 * Hosts the assistant's Compose screen and bridges the activity APIs to LightningController.
 * onCreate builds the controller first, handing it lambdas that launch the microphone permission
 * request and the system speech screen, then sets the content and handles the start intent;
 * onNewIntent routes later intents the same way. Both launchers pass their results to
 * LightningActivityCallback. The companion builds start intents from two boolean extras and holds
 * uiVisible, which is true from onStart until onStop.
 */
package com.privarix.app.lightning

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.privarix.app.roles.assist.AssistLog
import com.privarix.app.ui.theme.PrivaRixTheme

/**
 * The assistant's screen: a Chat tab (the transcript, typed or spoken questions, tool confirms,
 * the conversation history) and a Settings tab, both driven by one [LightningController].
 * Opened plainly, for a voice turn at once ([intentVoice]) or from the assistant role
 * ([intentAssist]).
 */
class LightningActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate; reading it earlier throws, which is why onDestroy checks
     * isInitialized first.
     */
    lateinit var ctl: LightningController
        private set

    /**
     * Both launchers are registered as fields, at construction, because the result API needs
     * registration before the activity is started.
     */
    private val micAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        LightningActivityCallback(this, 0).onActivityResult(it)
    }
    private val sysStt = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        LightningActivityCallback(this, 1).onActivityResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built before setContent because LightningScreen reads it; the lambdas let the controller
        // start the permission request and the speech screen without holding the launchers.
        ctl = LightningController(
            this,
            { micAsk.launch(Manifest.permission.RECORD_AUDIO) },
            { tag -> systemStt(tag) },
        )
        setContent {
            PrivaRixTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    LightningScreen(ctl)
                }
            }
        }
        // A recreated activity does not replay the request that opened it.
        if (savedInstanceState == null) onIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launch intent.
        setIntent(intent)
        onIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // One static flag for the whole process, set by whichever instance started or stopped
        // last.
        uiVisible = true
    }

    override fun onStop() {
        uiVisible = false
        super.onStop()
    }

    override fun onDestroy() {
        // The guard keeps onDestroy from throwing when ctl was never assigned.
        if (::ctl.isInitialized) ctl.release()
        super.onDestroy()
    }

    /** An assist start continues the conversation shared with the voice chat; a voice start talks. */
    private fun onIntent(i: Intent?) {
        if (i == null) return
        // intentAssist sets both extras, so the assist step runs first and autoTalk then starts
        // the voice turn; a plain intent with voice false does neither.
        if (i.getBooleanExtra(EXTRA_ASSIST, false)) LightningDispatchRunnable(AssistLog, 2, this).run()
        if (i.getBooleanExtra(EXTRA_VOICE, false)) ctl.autoTalk()
    }

    /** Opens the system speech screen for [tag]; false when the phone has none. */
    private fun systemStt(tag: String): Boolean = try {
        // The language tag is passed as given, and the free-form model asks for ordinary speech.
        sysStt.launch(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag),
        )
        true
    } catch (_: ActivityNotFoundException) {
        // Thrown when no installed activity handles the recognize intent; the caller gets false
        // instead.
        false
    }

    companion object {
        /**
         * Private, so only this class sets or reads these extras; getBooleanExtra treats a missing
         * one as false.
         */
        private const val EXTRA_VOICE = "lt.voice"
        private const val EXTRA_ASSIST = "lt.assist"

        /** True while the assistant's screen is on view. */
        @Volatile
        @JvmStatic
        var uiVisible = false

        /** The assistant's screen; [voice] starts a voice turn on opening. */
        @JvmStatic
        fun intent(c: Context, voice: Boolean): Intent =
            Intent(c, LightningActivity::class.java).putExtra(EXTRA_VOICE, voice)

        /** Opens the assistant listening. */
        @JvmStatic
        fun intentVoice(c: Context): Intent = intent(c, true)

        /** Opens the assistant from the assistant role: listening, in the shared voice conversation. */
        @JvmStatic
        fun intentAssist(c: Context): Intent = intent(c, true).putExtra(EXTRA_ASSIST, true)

        /** The microphone permission's answer. */
        @JvmStatic
        fun onMicPermissionResult(a: LightningActivity, granted: Boolean) = a.ctl.onMicResult(granted)

        /** An assist start: logged, and the conversation shared with the voice chat continues. */
        @JvmStatic
        fun runStartAssistVoice(log: AssistLog, a: LightningActivity) {
            log.mark("lightning_open_assist")
            a.ctl.reuseAssistChat()
        }

        /** The system speech screen's answer. */
        @JvmStatic
        fun onSysSttResult(a: LightningActivity, r: ActivityResult) = a.ctl.onSystemStt(r.resultCode, r.data)
    }
}

/** The two tabs over the selected one's content. */
@Composable
fun LightningScreen(ctl: LightningController) {
    // Plain remember, so the Chat tab comes back whenever the activity is recreated.
    val tab = remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        ComposableSingletonsLightningActivityKt.topBar()
        // coerceIn keeps the TabRow index at 0 or 1 whatever tab holds, and the line below treats
        // every value but 1 as Chat.
        TabRow(selectedTabIndex = tab.intValue.coerceIn(0, 1)) { LightningScreenTabs(tab)() }
        if (tab.intValue == 1) SettingsTab(ctl) else TalkTab(ctl)
    }
}
