/*
 * Keeps an in-app language tag in its own SharedPreferences and applies it to Contexts separately
 * from the system language. set normalizes and stores the tag, drops the ctx cache, forwards the
 * tag through Edition and notifies onChanged; restore forwards the stored tag again at launch. ctx
 * and str resolve strings under the stored tag, and an empty tag means the base Context is used
 * unchanged.
 */
package com.privarix.app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.LocaleList
import com.privarix.app.edition.Edition
import com.privarix.app.service.GestureForegroundService
import java.util.Locale

/**
 * 应用内语言（独立于系统语言）。
 *
 * pref 为业务真相，写在 [set] 内并经 [Edition.setAppLocales] 转发给系统，[restore] 在启动时补推。
 * 本对象承担：
 *
 * - 持久化（SharedPreferences）与读取
 * - 把当前语言套到 Context（[wrap]）/ 解析任意 Context 下的指定字符串（[str]）
 * - [onChanged] 钩子：语言切换后调用
 *
 * 三种取字符串方式：
 *
 * - [ctx] 给持有 Context 的调用方用，跟当前 app 语言
 * - [str] 是 [ctx] 包一层的快捷方式
 * - [txt] 是**延迟绑定**：在取字符串那一刻才按当时的 Context 解析
 */
object L10n {
    private const val PREFS = "app_locale"
    private const val KEY = "tag"

    // 由入口注入的变更处理；[set] 只判空调用。
    @Volatile
    var onChanged: (() -> Unit)? = null


    /** 可用语言列表，由 [Edition] 提供。 */
    val OPTIONS: List<Option> get() = Edition.languages

    fun defaultString(context: Context, resId: Int): String {
        val raw = Configuration(context.resources.configuration).apply {
            // Locale.ROOT carries no language qualifier, so the string comes from the unqualified
            // default resources whatever language is active.
            setLocales(LocaleList(Locale.ROOT))
        }
        return context.applicationContext.createConfigurationContext(raw).getString(resId)
    }

    /** 取语言设置的 SharedPreferences（本对象内部用）。 */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 当前持久化的 tag（"" = 未设置、走系统）。 */
    fun currentTag(context: Context): String = prefs(context).getString(KEY, "") ?: ""

    /**
     * 换 tag：写 prefs → 清缓存 → 转发给系统 → 报变更 → 若 [GestureForegroundService] 正在运行则重新拉起以刷新通知文字。
     */
    fun set(context: Context, tag: String) {
        val safe = normalize(tag)
        // commit writes synchronously, so the stored tag is on disk before the system and the
        // onChanged listener are told.
        prefs(context).edit().putString(KEY, safe).commit()
        // Both cache fields are cleared so that the next ctx call builds a fresh Context.
        cachedTag = null
        cachedCtx = null
        Edition.setAppLocales(safe)
        onChanged?.invoke()
        if (GestureForegroundService.isRunning()) GestureForegroundService.ensureRunning(context.applicationContext)
    }

    /** 包一层当前语言到 [base]；未设置 → [base] 原样。 */
    fun wrap(base: Context): Context {
        val tag = currentTag(base)
        // An empty tag means follow the system, so base is returned without building a new
        // Configuration.
        if (tag.isEmpty()) return base
        val cfg = Configuration(base.resources.configuration).apply {
            setLocales(LocaleList.forLanguageTags(tag))
        }
        return base.createConfigurationContext(cfg)
    }

    /**
     * 返回已套当前语言的 Context。按 tag 缓存最近一次的结果，避免每次都新建 Configuration。
     */
    @Volatile private var cachedTag: String? = null
    @Volatile private var cachedCtx: Context? = null
    fun ctx(base: Context): Context {
        val tag = currentTag(base)
        if (tag.isEmpty()) return base
        val cached = cachedCtx
        // The cache is keyed only by tag: a hit returns the earlier wrapped Context, which was
        // built from the application Context rather than from this base.
        if (cachedTag == tag && cached != null) return cached
        val cfg = Configuration(base.resources.configuration).apply {
            setLocales(LocaleList.forLanguageTags(tag))
        }
        val wrapped = base.applicationContext.createConfigurationContext(cfg)
        cachedTag = tag
        cachedCtx = wrapped
        return wrapped
    }

    fun str(context: Context, resId: Int, vararg args: Any?): String =
        ctx(context).getString(resId, *args)

    /**
     * 把已保存的应用语言重新推给系统；未设置则不动。
     */
    fun restore(context: Context) {
        val tag = prefs(context).getString(KEY, "") ?: ""
        if (tag.isNotEmpty()) Edition.setAppLocales(tag)
    }

    // 先按 tag 精确匹配（忽略大小写），再按 "tag-" 前缀匹配；都不中则回到系统语言。
    private fun normalize(tag: String): String {
        OPTIONS.firstOrNull { it.tag.equals(tag, ignoreCase = true) }?.let { return it.tag }
        // Example with an option "zh": "ZH" matches exactly and "zh-Hant" matches by prefix, both
        // giving "zh"; a tag matching no option becomes "", the system language.
        OPTIONS.firstOrNull { it.tag.isNotEmpty() && tag.startsWith("${it.tag}-", ignoreCase = true) }?.let { return it.tag }
        return ""
    }

    /** 一项可选语言：tag 与其显示名的字符串资源。 */
    data class Option(val tag: String, val nameRes: Int)
}
