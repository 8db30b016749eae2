package com.privarix.app.util

import android.content.Context
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Small in-memory log of recent dispatches, bounded to the last MAX lines.
// Each line keeps its time and a closure over a Context, so it is rendered in
// the current language only when the log is shown.
object DispatchLog {
    private const val MAX = 6

    private val lines: ArrayDeque<Pair<String, (Context) -> String>> = ArrayDeque()

    /**
     * Locale.US keeps the time digits ASCII regardless of device language.
     */
    fun now(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    fun actionName(action: GestureAction): (Context) -> String = { action.title(it) }

    fun reasons(failed: List<ConditionCheck>): (Context) -> String = { c ->
        val ctx = L10n.ctx(c)
        val sep = ctx.getString(R.string.list_sep)
        failed.joinToString(sep) {
            ctx.getString(R.string.log_reason, it.label(ctx), it.current(ctx))
        }
    }

    fun add(line: (Context) -> String) = synchronized(this) {
        lines.addLast(Pair(now(), line))
        // A seventh add evicts the oldest entry, keeping at most MAX.
        while (lines.size > MAX) lines.removeFirst()
    }

    @Synchronized
    fun textAr(context: Context): String {
        val ctx = L10n.ctx(context)
        return if (lines.isEmpty()) ctx.getString(R.string.log_empty)
        else lines.joinToString("\n") { (t, m) -> ctx.getString(R.string.with_time_prefix, t, m(ctx)) }
    }
}
