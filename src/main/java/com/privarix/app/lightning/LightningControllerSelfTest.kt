/*
 * Checks the local engine, cloud provider, ElevenLabs voice, phone TTS and microphone in turn,
 * each giving one localized part string. The cloud reply becomes the phrase both voices speak. All
 * parts go into one result line, which is added to lines and set as announce. State moves
 * THINKING, SPEAKING, READY.
 */
package com.privarix.app.lightning

import android.Manifest
import android.content.pm.PackageManager
import com.privarix.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Self-test: checks each leg of the pipeline and reports the result.

internal suspend fun LightningController.runSelfTest() {
    state = LightningController.State.THINKING
    lines.add(LightningController.Line(true, str(R.string.lt_selftest_q)))
    // The local check runs on Dispatchers.Default and the cloud check on Dispatchers.IO, keeping
    // blocking work off the caller.
    val ok = withContext(Dispatchers.Default) { SelfTestLocalOkTask()() }
    val brainPart = if (ok) str(R.string.lt_part_ok, "Rust")
        else str(R.string.lt_part_fail, str(R.string.lt_no_engine))
    val cloudPart = if (s.edition != LtEdition.LOCAL && s.cloudReady()) {
        try {
            val t = withContext(Dispatchers.IO) { SelfTestCloudTask(this@runSelfTest)() }
            // A blank cloud reply becomes an ellipsis so the heard line is never empty.
            str(R.string.lt_part_ok, "${providerName()} ${t.second}") to t.first.ifBlank { "…" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: LtError) {
            note("Test ${providerName()}: ${e.message ?: e.kind.name}")
            str(R.string.lt_part_fail, errText(e)) to errText(e)
        } catch (e: Exception) {
            // Any other failure aborts: no result line is added and READY is never set here.
            fail("test cloud", e)
            return
        }
    } else {
        val why = if (s.edition == LtEdition.LOCAL)
            str(R.string.lt_part_fail_plain, str(R.string.lt_ed_local))
        else
            str(R.string.lt_part_fail, str(R.string.lt_no_cloud_key, providerName()))
        why to str(R.string.lt_selftest_local_text)
    }
    val cloud = cloudPart.first; val heardText = cloudPart.second
    lines.add(LightningController.Line(false, heardText))
    state = LightningController.State.SPEAKING
    val eleven = if (!s.hasEleven)
        str(R.string.lt_part_fail, str(R.string.lt_no_eleven_key))
    else if (voice.engineOnly("eleven", heardText)) str(R.string.lt_part_ok, s.voiceName.ifBlank { "George" })
    else {
        val err = voice.lastError
        val detail = if (err != null) errText(err) else "?"
        note("Test ElevenLabs: ${err?.message ?: ""}"); str(R.string.lt_part_fail, detail)
    }
    val phone = if (voice.phoneOnly(heardText)) str(R.string.lt_part_ok, "TTS")
        else { note("Test phone TTS: ${voice.lastError?.message ?: ""}"); str(R.string.lt_part_fail, (voice.lastError?.message ?: "TTS")) }
    // The mic part reports only whether RECORD_AUDIO is granted; ears.available() decides which
    // engine name appears.
    val mic = if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) R.string.lt_part_ok else R.string.lt_part_fail_plain
    val result =
        str(
            R.string.lt_selftest_result2,
            brainPart,
            cloud,
            eleven,
            phone,
            str(mic, if (ears.available()) "SpeechRecognizer" else str(R.string.lt_stt_unavailable)),
        )
    lines.add(LightningController.Line(false, result))
    announce = result
    state = LightningController.State.READY
}
