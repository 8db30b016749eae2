/*
 * Refreshes the blocking data about once a week. The scheduler starts the job when the network is
 * unmetered and the battery is not low. The job runs update on its own thread: update downloads
 * every catalog list, compiles them, swaps the result in by rename and tells the runtime to
 * reload. When any step fails, the previous file stays in place and the scheduler is asked to
 * retry.
 */
package com.privarix.app.roles.browser.ab

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Periodic job: downloads the filter lists, compiles them and writes the
 * result under filesDir.
 */
class AbUpdateJob : JobService() {

    companion object {
        private const val TAG = "FmdAdblock"
        private const val JOB_ID = 6161

        /** Idempotent. */
        fun schedule(context: Context) {
            try {
                val js = context.getSystemService(JobScheduler::class.java) ?: return
                // A job that is already pending is left alone, so calling this on every start does
                // not reset the weekly period.
                if (js.getPendingJob(JOB_ID) != null) return
                js.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(context, AbUpdateJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setRequiresBatteryNotLow(true)
                        .setPeriodic(7 * 24 * 3600 * 1000L) // weekly
                        .setPersisted(true)
                        .build()
                )
            } catch (e: Exception) {
                Log.w(TAG, "schedule failed", e)
            }
        }

        fun update(context: Context): Boolean {
            val seeds = mutableListOf<Pair<String, String>>()
            for (l in AbLists.ALL) {
                // This check runs between downloads, so the interrupt from onStopJob takes effect
                // before the next request.
                if (Thread.currentThread().isInterrupted) return false
                val c = URL(l.url).openConnection() as HttpURLConnection
                c.connectTimeout = 20_000
                c.readTimeout = 60_000
                c.setRequestProperty("User-Agent", "BralaVanDroidMax-adblock")
                try {
                    // A single list that returns anything other than 200, or fewer than 200
                    // characters, aborts the whole update, so a partial set is never compiled.
                    if (c.responseCode != 200) return false
                    val text = c.inputStream.bufferedReader().readText()
                    if (text.length < 200) return false
                    seeds.add(Pair(l.name, text))
                } finally {
                    c.disconnect()
                }
            }
            val data = AbCompiler.compile(seeds)
            if (data.blockAll.size < 10_000) return false  // sanity: never ship a nearly-empty list
            val dir = File(context.filesDir, "adblock").apply { mkdirs() }
            // Writing to a temp file and then renaming it means the runtime never reads a
            // half-written file. The target path matches the updated-file path that the runtime
            // checks first.
            val tmp = File(dir, "fmd-ab.tmp")
            FileOutputStream(tmp).use { data.write(it) }
            if (!tmp.renameTo(File(dir, "fmd-ab.bin"))) return false
            AbRuntime.setLastUpdate(context, System.currentTimeMillis())
            AbRuntime.reload(context)
            Log.i(TAG, "lists updated: ${data.stats.take(200)}")
            return true
        }
    }

    @Volatile private var thread: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        thread = Thread({
            // Exceptions such as timeouts count as failure, so jobFinished still runs.
            val ok = try {
                update(applicationContext)
            } catch (e: Throwable) {
                Log.w(TAG, "update failed", e)
                false
            }
            // Ask JobScheduler for a retry when the update did not complete.
            jobFinished(params, !ok)
        }, "fmd-ab-update").apply { priority = Thread.MIN_PRIORITY; start() }
        // Returning true tells the scheduler that work continues on the thread until jobFinished
        // is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        thread?.interrupt()
        // Returning true asks the scheduler to reschedule the stopped job.
        return true
    }
}
