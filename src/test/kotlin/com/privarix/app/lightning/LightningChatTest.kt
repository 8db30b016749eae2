package com.privarix.app.lightning

import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.privarix.app.OutsideServices
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.util.CrashLog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The assistant's screen (Chat, Talk and Settings) against the stand-in for the outside services (Gemini). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class LightningChatTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun up() {
        OutsideServices.start()
        val s = LightningSettings(ctx)
        s.setProvider(LtProviders.P.GEMINI)
        s.setShared(KeyShare.KeyProvider.GEMINI, "AIzaSyTestKey0123456789abcdefghijklmnop")
        s.edition = LtEdition.ADVANCED
        s.voice = LtVoicePlan.PHONE
        online()
    }

    @Test
    fun aTypedQuestionGetsTheBrainsReplyShown() {
        val screen = open()
        ask(screen, "What is the tallest mountain")
        waitFor(screen) { it.contains("You asked: What is the tallest mountain") }
        // ... and spoken by the phone's engine.
        waitFor(screen) { spoken().contains("You asked: What is the tallest mountain") }
    }

    @Test
    fun aCrashOnABackgroundThreadShowsAsTheLastCrash() {
        // The sandbox keeps CrashLog's installed flag from an earlier test's application: the app
        // starts afresh, as in a new process.
        CrashLog::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        (ctx as PrivaRixApp).onCreate()
        Thread({ error("boom") }, "worker").apply { start(); join() }
        waitFor(open()) { it.contains(ctx.getString(R.string.lt_last_crash, "")) && it.contains("worker · IllegalStateException: boom") }
    }

    @Test
    fun theSystemPromptHoldsThePhoneTimeOnceWithTheStoryEffectTags() {
        val p = LtPrompt.system("Friday 10:30", "en", false, true)
        assertTrue(p.startsWith("You are Lightning AI") && p.contains("Write [sfx:NAME] tags"))
        assertEquals(1, Regex("Phone time now: Friday 10:30\\.").findAll(p).count())
    }

    /** What the phone's engine has said. */
    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { org.robolectric.Shadows.shadowOf(it).spokenTextList.joinToString(" ") } ?: ""

    @Test
    fun aSpokenRequestGetsTheReplySpoken() {
        org.robolectric.Shadows.shadowOf(ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // A speech recogniser on the phone, which the shadow SpeechRecognizer stands for.
        val rs = android.content.ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer")
        org.robolectric.Shadows.shadowOf(ctx.packageManager).run {
            addServiceIfNotPresent(rs); addIntentFilterForService(rs, android.content.IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val screen = open().click(ctx.getString(R.string.lt_talk))
        var rec: SpeechRecognizer? = null
        waitFor(screen) { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { org.robolectric.Shadows.shadowOf(it).lastRecognizerIntent != null }.also { rec = it } != null }
        org.robolectric.Shadows.shadowOf(rec).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("What is the tallest mountain"))
        })
        waitFor(screen) { spoken().contains("You asked: What is the tallest mountain") }
    }

    @Test
    fun aToolTheModelCallsRunsOnThePhone() = setVolumeRuns("Done: set_volume")

    /**
     * The stand-in calls a declared tool that the text names: set_volume, with no level, raises
     * the media volume by a fifth of its range; [done] shows once the brain has answered its output.
     */
    private fun setVolumeRuns(done: String) {
        val audio = ctx.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val screen = open()
        ask(screen, "please set_volume")
        waitFor(screen) { it.contains(done) }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 3)
    }

    @Test
    fun theOpenAiProviderAnswersThroughItsBrainAndRunsTheToolItCalls() {
        LightningSettings(ctx).run {
            setProvider(LtProviders.P.OPENAI)
            setShared(KeyShare.KeyProvider.OPENAI, "sk-test0123456789abcdefghijklmnopqrstuvwx")
        }
        // The stand-in's Responses API calls the tool the text names, then answers its output.
        setVolumeRuns("Done: tool returned")
    }

    @Test
    fun groqAnswersThroughChatCompletionsAndRunsTheToolItCalls() {
        LightningSettings(ctx).run {
            setProvider(LtProviders.P.GROQ)
            setShared(KeyShare.KeyProvider.GROQ, "gsk_test0123456789abcdefghijklmnopqrstuvwxyz")
            // A model without Groq's own search tool, so the question's request offers the app's tools.
            setModel(LtProviders.P.GROQ, "llama-3.3-70b-versatile")
        }
        val screen = open()
        ask(screen, "please set_volume")
        // The tool's output comes back as the chat's "tool" message, which the stand-in answers.
        waitFor(screen) { it.contains("Done: tool returned") && it.contains("Groq") }
    }

    @Test
    fun aChatCompletionsTextReplyWithNullToolCallsIsTheAnswer() = runBlocking {
        val brain = groqBrain({ listOf("llama-3.3-70b-versatile") }, { "gsk_k" }, { "" }, { Lt.ok("") }, { true },
            http = provider("""{"choices":[{"message":{"role":"assistant","content":"Everest.","tool_calls":null}}]}"""))
        assertEquals("Everest.", brain.answer("What is the tallest mountain", false, "").text)
    }

    @Test
    fun aToolCallPastTheRoundLimitIsAnsweredInTheNextChatCompletionsRequest() = runBlocking {
        val sent = ArrayList<String>()
        val call = """{"id":"c1","type":"function","function":{"name":"set_volume","arguments":"{}"}}"""
        val brain = LtOpenAiBrain({ "https://api.groq.com/openai/v1" }, { listOf("m") }, { "k" }, { "" }, { Lt.ok("") }, { true },
            provider("""{"choices":[{"message":{"role":"assistant","content":null,"tool_calls":[$call]}}]}""", sent), maxRounds = 0)
        brain.answer("please set_volume", false, "")
        brain.answer("thanks", false, "")
        assertTrue(sent[1], sent[1].contains(""""role":"tool","tool_call_id":"c1""""))
    }

    @Test
    fun aToolCallPastTheRoundLimitIsAnsweredInTheNextResponsesRequest() = runBlocking {
        val sent = ArrayList<String>()
        val brain = LtResponsesBrain({ "https://api.openai.com/v1" }, { listOf("m") }, { "k" }, { "" }, { Lt.ok("") }, { true },
            provider("""{"output":[{"type":"function_call","call_id":"c1","name":"set_volume","arguments":"{}"}]}""", sent), maxRounds = 0)
        brain.answer("please set_volume", false, "")
        brain.answer("thanks", false, "")
        assertTrue(sent[1], sent[1].contains(""""type":"function_call_output","call_id":"c1""""))
    }

    @Test
    fun aGeminiCallPastTheRoundLimitIsAnsweredInTheNextRequest() = runBlocking {
        val sent = ArrayList<String>()
        val gemini = GeminiClient(http = provider(
            """{"candidates":[{"content":{"role":"model","parts":[{"functionCall":{"name":"set_volume","args":{},"id":"c1"}}]}}]}""", sent))
        val brain = LtBrain({ system, history, tools -> gemini.generate("k", system, history, tools) }, { "" }, { Lt.ok("") }, { true }, maxRounds = 0)
        brain.answer("please set_volume", false, "")
        brain.answer("thanks", false, "")
        assertTrue(sent[1], sent[1].contains(""""functionResponse":{"name":"set_volume","id":"c1""""))
    }

    /** A provider that answers every request with [reply], keeping the request bodies in [sent]. */
    private fun provider(reply: String, sent: MutableList<String> = ArrayList()): (String, String, Map<String, String>, String?) -> LtHttp.Resp =
        { _, _, _, body -> sent += body.orEmpty(); LtHttp.Resp(200, reply) }

    @Test
    fun openAppWithANameOpensTheInstalledAppOfThatLabel() {
        val calc = android.content.ComponentName("com.example.calculator", "com.example.calculator.Main")
        org.robolectric.Shadows.shadowOf(ctx.packageManager).run {
            addActivityIfNotPresent(calc).nonLocalizedLabel = "Calculator"
            addIntentFilterForActivity(calc, android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
        }
        LtApps.clear()
        val screen = open()
        ask(screen, "open_app Calculator")
        waitFor(screen) { it.contains("Done: open_app") }
        val started = generateSequence { org.robolectric.Shadows.shadowOf(ctx).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.component == calc })
    }

    @Test
    fun aToolThatAsksFirstRunsOnlyOnceYesIsPressed() {
        // TalkBack runs: turning it off asks first, on the Chat tab.
        val tb = "com.google.android.marvin.talkback/.TalkBackService"
        val info = android.accessibilityservice.AccessibilityServiceInfo()
        android.accessibilityservice.AccessibilityServiceInfo::class.java.getDeclaredField("mResolveInfo").apply { isAccessible = true }
            .set(info, android.content.pm.ResolveInfo().apply { serviceInfo = android.content.pm.ServiceInfo().apply {
                packageName = tb.substringBefore('/'); name = packageName + ".TalkBackService"; nonLocalizedLabel = "TalkBack" } })
        org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.view.accessibility.AccessibilityManager::class.java)).setInstalledAccessibilityServiceList(listOf(info))
        android.provider.Settings.Secure.putString(ctx.contentResolver, android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, tb)
        val screen = open()
        ask(screen, "please set_screen_reader")
        waitFor(screen) { it.contains(ctx.getString(R.string.lt_confirm_reader_off, "TalkBack")) }
        assertTrue(!screen.text().contains("Done: set_screen_reader"))
        screen.click(ctx.getString(R.string.lt_yes))
        waitFor(screen) { it.contains("Done: set_screen_reader") }
    }

    @Test
    fun aGamePlaysItsEffectsThroughLtSfx() {
        val bytes = java.util.concurrent.atomic.AtomicInteger()
        val heard = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> bytes.addAndGet(data.size) }
        ShadowAudioTrack.addAudioDataListener(heard)
        try {
            val screen = open()
            // The stand-in calls the game_start tool the text names; the game asked for lets it
            // queue its jingle, which LtSfx's player plays after the reply.
            ask(screen, "Let's play a game, game_start")
            waitFor(screen) { it.contains("Done: game_start") && LtSfx.USES.containsKey("game_start") && bytes.get() > 0 }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(heard)
        }
    }

    /**
     * A screen reader is on, as for the people the screen is read to: Compose refreshes the tree it
     * reports (new lines included) only while accessibility is enabled.
     */
    private fun readerOn() {
        val am = org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.view.accessibility.AccessibilityManager::class.java))
        am.setEnabledAccessibilityServiceList(listOf(android.accessibilityservice.AccessibilityServiceInfo()))
        am.setEnabled(true)
        am.setTouchExplorationEnabled(true)
    }

    private val inited = HashSet<TextToSpeech>()
    private var shown: org.robolectric.android.controller.ActivityController<LightningActivity>? = null

    /** The assistant's screen, closed after the test so that it does not outlive it in the sandbox. */
    private fun open(): Screen = Screen(org.robolectric.Robolectric.buildActivity(LightningActivity::class.java).setup().also { shown = it }.get()).settle()

    /** Compose's pending work runs before the sandbox drops the main looper's queue for the next test. */
    @org.junit.After
    fun down() {
        shown?.pause()?.stop()?.destroy()
        org.robolectric.Shadows.shadowOf(ctx.getSystemService(android.view.accessibility.AccessibilityManager::class.java)).setEnabled(false)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aChangedSettingHoldsAfterARestart() {
        readerOn()
        open().click("Settings").settle().click("Hybrid")
        down()
        val screen = open().click("Settings")
        waitFor(screen) { Regex("Selected\\s+Hybrid").containsMatchIn(it) }
    }

    /** Robolectric's network has no internet capability until given one. */
    private fun online() {
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Types [text] into the chat field and presses Send. */
    private fun ask(screen: Screen, text: String) {
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        assertTrue("no text field", setText(screen.activity.window.decorView, args))
        screen.settle().click(ctx.getString(R.string.lt_send))
    }

    private fun setText(view: View, args: Bundle): Boolean {
        view.accessibilityNodeProvider?.let { p -> if (setText(p, AccessibilityNodeProvider.HOST_VIEW_ID, args, HashSet())) return true }
        if (view is ViewGroup) for (i in 0 until view.childCount) if (setText(view.getChildAt(i), args)) return true
        return false
    }

    private fun setText(p: AccessibilityNodeProvider, id: Int, args: Bundle, seen: MutableSet<Int>): Boolean {
        if (!seen.add(id)) return false
        val node = p.createAccessibilityNodeInfo(id) ?: return false
        if (node.isEditable) return p.performAction(id, AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        for (i in 0 until node.childCount) {
            val child = (CHILD_ID.invoke(node, i) as Long shr 32).toInt()
            if (setText(p, child, args, seen)) return true
        }
        return false
    }

    /** The screen's text once [done] holds, within 20 seconds. */
    private fun waitFor(screen: Screen, done: (String) -> Boolean): String {
        readerOn()
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            // Robolectric's engine never reports its start-up: the test does, as the phone would.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { if (inited.add(it)) org.robolectric.Shadows.shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
            val text = screen.settle().text()
            if (done(text)) return text
            if (System.currentTimeMillis() > until) throw AssertionError("not shown:\n$text")
            Thread.sleep(50)
        }
    }

    private companion object {
        val CHILD_ID = AccessibilityNodeInfo::class.java.getDeclaredMethod("getChildId", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
    }
}
