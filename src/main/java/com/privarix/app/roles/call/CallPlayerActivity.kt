package com.privarix.app.roles.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bralavan.screenreader.service.SystemHelpers
import com.privarix.app.R
import com.privarix.app.util.SayOnce
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * One entry of the call log: who, when, why, the summary and the transcript, with the call's
 * recording to play, pause and resume, and a delete button.
 */
class CallPlayerActivity : Activity() {
    private lateinit var root: LinearLayout
    private lateinit var playBtn: Button
    private var player: MediaPlayer? = null
    private var entry: CallMgmt.Entry? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setTitle(R.string.c1010_player_label)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        val e = CallMgmt.get(this, intent.getStringExtra(EXTRA_ID))
        entry = e
        if (e == null) {
            root.addView(line(getString(R.string.c1010_not_found), 18f)); return
        }
        root.addView(line(e.name.ifBlank { e.number }, 22f).apply {
            if (Build.VERSION.SDK_INT >= 28) SystemHelpers.markHeading(this)
        })
        val dir = getString(if (e.dir == "out") R.string.c1010_dir_out else R.string.c1010_dir_in)
        root.addView(line(listOf(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(e.at)),
            e.number, dir, (e.durMs / 1000).toString() + " " + getString(R.string.c1010_secs)).joinToString(" – ")))
        if (e.why.isNotBlank()) root.addView(line(getString(R.string.c1010_reason) + ": " + e.why))
        playBtn = Button(this).apply {
            setText(if (e.audio.isNotBlank() && File(e.audio).isFile) R.string.c1010_play else R.string.c1010_no_audio)
            isEnabled = e.audio.isNotBlank() && File(e.audio).isFile
            setOnClickListener { toggle(e) }
        }
        root.addView(playBtn)
        root.addView(line(getString(R.string.c1010_summary), 18f))
        root.addView(line(e.summary.ifBlank { getString(R.string.c1010_sum_none) }))
        if (e.note.isNotBlank()) root.addView(line(e.note))
        root.addView(line(getString(R.string.c1010_transcript), 18f))
        root.addView(line(e.transcript.ifBlank { getString(R.string.c1010_empty) }))
        root.addView(Button(this).apply {
            setText(R.string.c1010_delete)
            setOnClickListener {
                release()
                CallMgmt.delete(this@CallPlayerActivity, e.id)
                finish()
            }
        })
    }

    /** Play from the start, pause, or resume where it paused. */
    private fun toggle(e: CallMgmt.Entry) {
        val p = player
        if (p == null) {
            try {
                player = MediaPlayer().apply {
                    setDataSource(e.audio)
                    setOnCompletionListener { release(); playBtn.setText(R.string.c1010_play) }
                    prepare()
                    start()
                }
                playBtn.setText(R.string.c1010_pause)
            } catch (_: Exception) {
                release()
                SayOnce.say(root, getString(R.string.c1010_play_fail))
            }
            return
        }
        if (p.isPlaying) { p.pause(); playBtn.setText(R.string.c1010_resume) }
        else { p.start(); playBtn.setText(R.string.c1010_pause) }
    }

    private fun release() {
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    override fun onStop() {
        player?.takeIf { it.isPlaying }?.pause()
        if (::playBtn.isInitialized && player != null) playBtn.setText(R.string.c1010_resume)
        super.onStop()
    }

    override fun onDestroy() { release(); super.onDestroy() }

    private fun line(s: String, size: Float = 16f): TextView =
        TextView(this).apply { text = s; textSize = size; setPadding(0, 10, 0, 10) }

    companion object {
        private const val EXTRA_ID = "fmd_call1010_id"
        fun intent(c: Context, id: String): Intent =
            Intent(c, CallPlayerActivity::class.java).putExtra(EXTRA_ID, id)
    }
}
