package com.privarix.app.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.VolumeSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 稅則のバックアップ・読み込み保存。直列化/検証は [RuleJson] と [FmdCore] が担う。
 *
 * - バックアップ: filesDir/backups/ に日付付きJSON(KEEP_BACKUPS 世代)。端末内のみ。
 * - 読み込み: テキスト→パース→[save] がDBへ書く。
 *   名前衝突は [Conflict] で解決する。
 */
object RuleIO {

    private const val PREFS = "fmd_backup"
    const val KEEP_BACKUPS = 7

    enum class Conflict { SKIP, RENAME, REPLACE }

    data class ImportReport(
        val added: Int,
        val replaced: Int,
        val skipped: Int,
        val rejected: Int,
        val issues: List<RuleJson.Issue>,
        val fatal: Boolean
    )

    // ---- エクスポート ----

    /** 現在の稅則を直列化。[ids] 指定ならその稅則のみ。 */
    suspend fun exportJson(app: PrivaRixApp, ids: List<Long>? = null): String =
        withContext(Dispatchers.IO) {
            val all = app.ruleRepository.getAll()
            val rules = (if (ids != null) all.filter { it.id in ids } else all)
                .map { toData(app, it) }
            RuleJson.export(rules, "${app.packageName} 1.0", System.currentTimeMillis())
        }

    /** JSONをUriへ書き出し。書き出した稅則数を返す。wt でトランケートし、
     *  以前に書いた長いファイルの後ろに古い内容が残らないようにする。 */
    suspend fun writeTo(app: PrivaRixApp, uri: Uri, ids: List<Long>?): Int =
        withContext(Dispatchers.IO) {
            val json = exportJson(app, ids)
            // A null stream from the resolver becomes IOException("open").
            app.contentResolver.openOutputStream(uri, "wt")?.use {
                it.write(json.toByteArray(Charsets.UTF_8))
            } ?: throw IOException("open")
            // With ids given this is the size of the list, not the number of rules that matched,
            // so unknown ids are still counted.
            ids?.size ?: app.ruleRepository.getAll().size
        }

    /** 現行エディションの権能。 */
    fun getEdition(): RuleJson.Edition = RuleJson.Edition(
        { it.available },
        { t ->
            t.maxOnly
            true
        }
    )

    /** テキストをパースし、プログラムは [FmdCore.planProgram] で検証する。 */
    fun parse(text: String): RuleJson.Result =
        RuleJson.parseFile(text, getEdition(), FmdCore::planProgram)

    // ---- インポート ----

    /** Uriの内容を文字列に(2MB上限)。 */
    suspend fun readFrom(app: PrivaRixApp, uri: Uri): String =
        withContext(Dispatchers.IO) {
            app.contentResolver.openInputStream(uri)?.use { input ->
                val bytes = input.readBytes()
                // The whole stream is read before the check, so the 2_000_000-byte limit rejects
                // the text but does not cap memory use.
                if (bytes.size > 2_000_000) throw IOException("too large")
                String(bytes, Charsets.UTF_8)
            } ?: throw IOException("open")
        }

    /** パース済みの稅則を保存。衝突は [conflict] で処理。 */
    suspend fun save(
        app: PrivaRixApp,
        rules: List<RuleJson.RuleData>,
        conflict: Conflict,
        parsed: RuleJson.Result? = null
    ): ImportReport = withContext(Dispatchers.IO) {
        val repo = app.ruleRepository
        val existing = repo.getAll().associateBy { it.name }.toMutableMap()
        var added = 0; var replaced = 0; var skipped = 0
        for (rd in rules) {
            // Names are matched exactly, and existing is updated after every save, so two imported
            // rules that share a name also conflict with each other.
            val hit = existing[rd.name]
            var targetName = rd.name
            var id = 0L  // 新規
            if (hit != null) {
                when (conflict) {
                    Conflict.SKIP -> { skipped++; continue }
                    Conflict.RENAME -> {
                        var n = 2
                        // RENAME picks the first free suffix, starting at 2: if "A" and "A (2)"
                        // exist, the copy becomes "A (3)". Only names in existing are checked.
                        while (existing.containsKey("${rd.name} ($n)")) n++
                        targetName = "${rd.name} ($n)"
                    }
                    // REPLACE keeps the existing id, so repo.save overwrites that row and the
                    // count goes to replaced, not added.
                    Conflict.REPLACE -> { id = hit.id; replaced++ }
                }
            }
            val newId = repo.save(
                id = id,
                name = targetName,
                gesture = rd.trigger,
                actions = rd.actions,
                conditions = emptyList(), // actionsに解消済み
                enabled = rd.enabled,
                trigger = rd.triggerConfig,
                variables = rd.localVars,
                options = rd.options
            )
            // id stays 0 for new rules and for RENAME copies, so both count as added.
            if (id == 0L) added++
            repo.getById(newId)?.let { existing[targetName] = it }
        }
        // Runs once after the loop, so time triggers of all imported rules are scheduled together.
        TimeScheduler.rescheduleAll(app)
        ImportReport(
            added = added, replaced = replaced, skipped = skipped,
            rejected = parsed?.rejected ?: 0,
            issues = parsed?.issues ?: emptyList(),
            fatal = parsed?.fatal == true
        )
    }

    // ---- 自動バックアップ ----

    fun backupDir(c: Context) = File(c.filesDir, "backups").apply { mkdirs() }

    /** 直ちにバックアップ。稅則0件はスキップ。 */
    suspend fun backupNow(app: PrivaRixApp): File? = withContext(Dispatchers.IO) {
        val all = app.ruleRepository.getAll()
        // No file is written and "last" is not updated, so scheduleDaily keeps trying an immediate
        // backup while there are no rules.
        if (all.isEmpty()) return@withContext null
        val json = RuleJson.export(
            all.map { toData(app, it) },
            "${app.packageName} 1.0",
            System.currentTimeMillis()
        )
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
        val file = File(backupDir(app), "fmd-$stamp.json")
        file.writeText(json, Charsets.UTF_8)
        // ローテーション: 古いものから削除。対象は一覧と同じ *.json のみ。
        backups(app).drop(KEEP_BACKUPS).forEach { it.delete() }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last", System.currentTimeMillis()).apply()
        file
    }

    /** 世代一覧(新しい順)。 */
    fun backups(c: Context): List<File> =
        backupDir(c).listFiles { f -> f.name.endsWith(".json") }
            ?.sortedByDescending { it.name } ?: emptyList()

    /** 最終バックアップ時刻。 */
    fun lastBackup(c: Context): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last", 0L)

    /** 非正確な毎日の繰返しアラーム。 */
    fun scheduleDaily(app: PrivaRixApp) {
        val am = app.getSystemService(AlarmManager::class.java)!!
        // Same request code and intent each call, so FLAG_UPDATE_CURRENT reuses one PendingIntent
        // and calling again replaces the alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(
            app, 7301,
            Intent(app, BackupReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC does not wake the device, so a backup can wait until the device is next awake.
        am.setInexactRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis() + 60 * 60 * 1000L,  // 1時間後に初回
            AlarmManager.INTERVAL_DAY,
            pi
        )
        // 最終バックアップから24h超なら即時1回。
        if (System.currentTimeMillis() - lastBackup(app) > 24 * 60 * 60 * 1000L) {
            CoroutineScope(Dispatchers.IO).launch {
                // Any failure is swallowed, and "last" stays unchanged so the next call tries
                // again.
                try {
                    backupNow(app)
                } catch (e: Exception) {
                }
            }
        }
    }

    // ---- 交換表現 ----

    /** エンティティ → 交換用データ(条件はアクション文脈へ正規化)。 */
    fun toData(app: PrivaRixApp, r: Rule): RuleJson.RuleData {
        val repo = app.ruleRepository
        val conds = repo.parseConditions(r)
        val actions = repo.parseActions(r).map { a ->
            // 条件を持たないアクションへ稅則側の条件を移す。
            if (conds.isNotEmpty() && a.resolvedConditions().isEmpty())
                a.copy(conditions = conds) else a
        }
        return RuleJson.RuleData(
            name = r.name,
            trigger = r.gestureType,
            triggerConfig = repo.parseTrigger(r),
            enabled = r.enabled,
            actions = actions,
            localVars = repo.parseLocalVars(r),
            options = repo.parseOptions(r)
        )
    }

    /** トリガ表示名のリソース。 */
    fun triggerLabelRes(key: String): Int? = GestureType.fromName(key)?.labelRes
        ?: VolumeSequence.parse(key)?.let { R.string.g_vol_seq }
}
