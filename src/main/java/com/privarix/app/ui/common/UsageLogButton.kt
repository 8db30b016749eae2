/*
 * A Compose button that sends the development log and reports the outcome through accessibility
 * announcements rather than visible text. A busy flag rejects repeat taps and disables the button
 * until the worker thread hands its result back. When the send ends in NoTopic or Failed, local
 * log lines are collected and offered through a system share chooser. If nothing was collected or
 * the chooser cannot open, the result message is announced instead.
 */
package com.privarix.app.ui.common

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.util.DevLogSend

/**
 * 发送开发日志的按钮 + 说明。
 *
 * 发送在后台线程执行，结果经 view.post 回到主线程并通过无障碍播报。
 */
@Composable
fun UsageLogButton() {
    val context = LocalContext.current
    val view = LocalView.current
    // Set on tap and cleared only inside the posted block, so one send runs at a time; it also
    // drives the button's enabled state.
    var busy by remember { mutableStateOf(false) }
    val label = stringResource(R.string.dev_log_send)

    OutlinedButton(
        onClick = {
            if (busy) return@OutlinedButton
            busy = true
            view.announceForAccessibility(context.getString(R.string.dev_log_sending))
            val appCtx = context.applicationContext
            Thread(
                {
                    // Any Throwable from send, including unchecked errors, becomes Failed, so the
                    // thread always reaches the post and busy is reset.
                    val result = try {
                        DevLogSend.send(appCtx)
                    } catch (t: Throwable) {
                        DevLogSend.Result.Failed
                    }
                    // Sent carries a count n, which is formatted into its message; the other
                    // results map to fixed strings.
                    val msg = when (result) {
                        is DevLogSend.Result.Sent ->
                            appCtx.getString(R.string.dev_log_sent, result.n)
                        DevLogSend.Result.Privacy ->
                            appCtx.getString(R.string.dev_log_privacy)
                        DevLogSend.Result.NoTopic ->
                            appCtx.getString(R.string.dev_log_no_topic)
                        DevLogSend.Result.Failed ->
                            appCtx.getString(R.string.dev_log_failed)
                    }
                    // NoTopic / Failed 时收集本地日志，供用户自行分享
                    val wantDetails = result == DevLogSend.Result.NoTopic || result ==
                            DevLogSend.Result.Failed
                    val details = if (wantDetails) {
                        try {
                            // Lines are joined with newlines and cut to the first 90000
                            // characters; a collection error yields an empty string, which skips
                            // sharing.
                            DevLogSend.collect(appCtx).joinToString("\n").take(90000)
                        } catch (t: Throwable) { "" }
                    } else ""
                    // View.post runs this block on the UI thread, where the Compose state write
                    // and the announcement happen.
                    view.post {
                        busy = false
                        // Sharing is tried only for NoTopic or Failed with non-empty details; if
                        // openShare returns false, the plain result message is announced.
                        if (wantDetails && details.isNotEmpty() &&
                            openShare(context, label, details)
                        ) {
                            view.announceForAccessibility(
                                appCtx.getString(R.string.dev_log_share)
                            )
                        } else {
                            view.announceForAccessibility(msg)
                        }
                    }
                },
                "dev-log-send",
            ).start()
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("set_dev_log")
        , enabled = !busy,
    ) {
        Text(label)
    }
    // 说明文字不参与无障碍朗读
    Text(
        stringResource(R.string.dev_log_hint),
        modifier = Modifier.clearAndSetSemantics { },
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Returns true once the chooser is started, or false if building or starting it throws, so the
 * caller can fall back to announcing.
 */
private fun openShare(context: Context, subject: String, text: String): Boolean {
    return try {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context is not an Activity.
        context.startActivity(Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }
}
