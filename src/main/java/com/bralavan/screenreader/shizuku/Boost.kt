package com.bralavan.screenreader.shizuku

import android.content.Context
import com.bralavan.screenreader.core.Core
import java.io.File

/**
 * Tweaks that need an adb-level shell (through Shizuku). Each one is a keyed
 * item with an apply action and a revert action; without Shizuku the shell
 * returns no result and nothing is recorded as applied.
 */
object Boost {

    class Item(val key: String, val apply: (Context) -> Shell.Result?, val revert: (Context) -> Shell.Result?)

    /**
     * Any stored value other than "0" counts as enabled, including an empty one.
     */
    fun on(key: String) = Core.get(key) != "0"

    /** Re-applies renice on a background thread when it is enabled, was
     *  applied before, and the shell is granted. Failures are ignored. */
    fun reapplyRenice(ctx: Context) {
        if (on("sz_renice") && applied("sz_renice") && Shell.granted())
            Thread { runCatching { renice(ctx) } }.start()
    }

    /** Runs the apply action of every enabled item and the revert action of
     *  every disabled item that is still applied. On success the applied state
     *  is stored. Returns each touched key with a short status text. */
    fun run(ctx: Context): List<Pair<String, String>> = ITEMS.mapNotNull { item ->
        val turningOn = on(item.key)
        // Disabled items that were never applied are dropped, so they do not show up in the status
        // list at all.
        if (!turningOn && !applied(item.key)) return@mapNotNull null
        // A thrown action is turned into a failed result with code -1, so one item's error never
        // stops the others from running.
        val r = runCatching { if (turningOn) item.apply(ctx) else item.revert(ctx) }.getOrElse { Shell.Result(-1, it.toString()) }
        val ok = r?.ok == true
        // The applied flag changes only on success, so a failed revert leaves the item applied and
        // it is retried on the next run.
        if (ok) Core.set("${item.key}_applied", if (turningOn) "1" else "0")
        Pair(item.key, if (r == null) "no Shizuku" else
            (if (ok) "OK" else "FAILED ${r.code}") + (if (r.out.isBlank()) "" else ": ${r.out.trim().take(120)}"))
    }

    private fun applied(key: String) = Core.get("${key}_applied") == "1"

    val ITEMS = listOf(
        // Renice the hot threads; the revert puts them back at nice 0.
        Item("sz_renice", ::renice) { c ->
            Shell.exec(c, hotTids().joinToString(" ; ") { "renice -n 0 -p $it" })
        },
        // Allow running in the background under both app-op names.
        Item("sz_appops", { c -> Shell.exec(c, "cmd appops set ${c.packageName} RUN_IN_BACKGROUND allow && cmd appops set ${c.packageName} RUN_ANY_IN_BACKGROUND allow") },
             { c -> Shell.exec(c, "cmd appops set ${c.packageName} RUN_IN_BACKGROUND default ; cmd appops set ${c.packageName} RUN_ANY_IN_BACKGROUND default") }),
        // Doze exemption through the device-idle whitelist.
        Item("sz_idle", { c -> Shell.exec(c, "cmd deviceidle whitelist +${c.packageName}") },
             { c -> Shell.exec(c, "cmd deviceidle whitelist -${c.packageName}") }),
        // Refresh: pins the highest display mode.
        Item("sz_refresh", ::refresh) { c -> Shell.exec(c, "cmd display clear-user-preferred-display-mode") },
        // Animations off. Saves the scales once.
        Item("sz_anim", ::animOff, ::animRestore),
        // Standby bucket set to active. Saves the bucket once.
        Item("sz_bucket", ::bucket, ::bucketRestore))

    private val HOT = setOf("fsr-input", "fsr-focus", "fsr-tts", "fsr-espeak", "fsr-walker", "fsr-fx")

    /** The main thread of this process plus every thread whose comm is a hot one. */
    internal fun hotTids(): List<String> {
        val me = android.os.Process.myPid()
        // A missing task folder yields an empty list; threads whose comm cannot be read are
        // skipped.
        return (File("/proc/$me/task").listFiles() ?: emptyArray())
            .filter { it.name == me.toString() || runCatching { File(it, "comm").readText().trim() }.getOrNull() in HOT }
            .map { it.name }
    }

    /** Tries progressively weaker nice values on the hot threads until one is
     *  accepted; if none is, renices the whole process instead. */
    private fun renice(c: Context): Shell.Result? {
        val tids = hotTids()
        val tries = listOf(-20, -16, -10, -8, -4)
        for (nice in tries) {
            // A null result means no shell; stop at once instead of trying the weaker values.
            val r = Shell.exec(c, tids.joinToString(" && ") { "renice -n $nice -p $it" }) ?: return null
            if (r.ok) return Shell.Result(0, "nice $nice on ${tids.size} threads")
        }
        // This fallback is reached only after every nice value failed on the thread list.
        return Shell.exec(c, "renice -n -20 -p ${android.os.Process.myPid()}")
    }

    /** Parses the "width=..., height=..., fps=..." entries. Takes the widest
     *  mode and, at that resolution, the fastest fps. */
    private fun refresh(c: Context): Shell.Result? {
        val d = Shell.exec(c, "dumpsys display") ?: return null
        val modes = Regex("width=(\\d+), height=(\\d+), fps=([\\d.]+)").findAll(d.out)
            .map { Triple(it.groupValues[1], it.groupValues[2], it.groupValues[3].toFloat()) }.toList()
        // The score puts width far ahead of fps: 1080 wide at 60 fps gives 10800060, above 720 at
        // 120 giving 7200120. Fps above 9999 would spill into the width part.
        val top = modes.maxByOrNull { it.first.toInt() * 10000 + it.third.toInt() }
            ?: return Shell.Result(1, "no display modes found")
        // Fps is compared only among modes with the same width and height as the top score.
        val best = modes.filter { it.first == top.first && it.second == top.second }.maxBy { it.third }
        return Shell.exec(c, "cmd display set-user-preferred-display-mode ${best.first} ${best.second} ${best.third}")
    }

    private val ANIM = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")

    private fun animOff(c: Context): Shell.Result? {
        if (Core.get("sz_anim_saved").isEmpty()) {
            // A missing or "null" setting is saved as 1.0, so the restore always writes a number.
            val saved = ANIM.map { Shell.exec(c, "settings get global $it")?.out?.trim().orEmpty().ifEmpty { "1.0" }.let { v -> if (v == "null") "1.0" else v } }
            Core.set("sz_anim_saved", saved.joinToString(","))
        }
        return Shell.exec(c, ANIM.joinToString(" && ") { "settings put global $it 0" })
    }

    private fun animRestore(c: Context): Shell.Result? {
        // The saved text must split into one value per scale; anything else, including an empty
        // save, is treated as nothing to restore.
        val saved = Core.get("sz_anim_saved").split(",").takeIf { it.size == ANIM.size } ?: return Shell.Result(0, "nothing saved")
        val r = Shell.exec(c, ANIM.indices.joinToString(" && ") { i -> "settings put global ${ANIM[i]} ${saved[i]}" })
        // Only forget the saved values if the restore landed, so a failed
        // restore can be retried.
        if (r?.ok == true) Core.set("sz_anim_saved", "")
        return r
    }

    private fun bucket(c: Context): Shell.Result? {
        val pkg = c.packageName
        if (Core.get("sz_bucket_saved").isEmpty()) {
            // The bucket is saved only when the output parses as an integer, so it is never kept
            // from a failed or odd reply.
            Shell.exec(c, "am get-standby-bucket $pkg")?.out?.trim()?.toIntOrNull()?.let { Core.set("sz_bucket_saved", it.toString()) }
        }
        return Shell.exec(c, "am set-standby-bucket $pkg active")
    }

    private fun bucketRestore(c: Context): Shell.Result? {
        // An empty or unknown saved value restores to working_set.
        val name = when (Core.get("sz_bucket_saved")) {
            "10" -> "active"; "20" -> "working_set"; "30" -> "frequent"; "40" -> "rare"; "45" -> "restricted"; else -> "working_set"
        }
        val r = Shell.exec(c, "am set-standby-bucket ${c.packageName} $name")
        if (r?.ok == true) Core.set("sz_bucket_saved", "")
        return r
    }
}
