package com.privarix.app.lightning

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.privarix.app.OutsideServices
import com.privarix.app.R
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The Talk button's turn: a spoken request is heard by the phone's recogniser and Groq's reply (the stand-in's chat completions) is spoken. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class LightningTalkTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var shown: org.robolectric.android.controller.ActivityController<LightningActivity>? = null

    @After
    fun down() {
        shown?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSpokenRequestInTheTalkTabGetsTheReplySpoken() {
        OutsideServices.start()
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A speech recogniser on the phone, which the shadow SpeechRecognizer stands for; with no
        // Gemini key the turn listens with it.
        val rs = ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer")
        shadowOf(ctx.packageManager).addServiceIfNotPresent(rs)
        shadowOf(ctx.packageManager).addIntentFilterForService(rs, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        LightningSettings(ctx).run {
            edition = LtEdition.ADVANCED
            voice = LtVoicePlan.PHONE
            setProvider(LtProviders.P.GROQ)
            setShared(KeyShare.KeyProvider.GROQ, "gsk_test0123456789abcdefghijklmnopqrstuvwxyz")
        }
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val screen = Screen(Robolectric.buildActivity(LightningActivity::class.java).setup().also { shown = it }.get())
            .settle().click(ctx.getString(R.string.lt_talk))
        var rec: SpeechRecognizer? = null
        waitFor(screen) { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { shadowOf(it).lastRecognizerIntent != null }.also { rec = it } != null }
        shadowOf(rec).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("What is the tallest mountain"))
        })
        waitFor(screen) { tts -> tts != null && shadowOf(tts).spokenTextList.joinToString(" ").contains("You asked: What is the tallest mountain") }
    }

    /** Waits 20 seconds at most for [done], given the phone's engine, which the test starts as the phone would. */
    private fun waitFor(screen: Screen, done: (TextToSpeech?) -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        val inited = HashSet<TextToSpeech>()
        while (true) {
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            if (tts != null && inited.add(tts)) shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
            if (done(tts)) return
            if (System.currentTimeMillis() > until) throw AssertionError("not done:\n" + screen.settle().text())
            screen.settle()
            Thread.sleep(50)
        }
    }
}
