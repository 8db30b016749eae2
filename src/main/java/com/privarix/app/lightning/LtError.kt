package com.privarix.app.lightning

/**
 * تصنيف أعطال لمعان؛ الرسالة = اسم النوع ثم التفاصيل إن وُجدت.
 */
class LtError(val kind: Kind, val detail: String = "") : Exception(kind.name + if (detail.isBlank()) "" else ": $detail") {
    /** اسم المزوّد الذي صدر عنه الخطأ؛ يُضبط بعد الإنشاء. */
    @Volatile var provider: String = ""
    /**
     * New kinds return null from LtErrText.of unless a branch is added there.
     */
    enum class Kind { NO_KEY, KEY, QUOTA, NET, HTTP, EMPTY, FORMAT }

    /** الرمز المكوّن من ثلاثة أرقام في بداية التفاصيل (بعد "search " اختيارياً)، أو -1. */
    val status: Int
        get() = Regex("""^(?:search )?(\d{3})\b""").find(detail)?.groupValues?.get(1)?.toInt() ?: -1

    /** HTTP مع 404، أو نصّ نموذج مفقود/غير مدعوم، أو وسم nofree. */
    val modelMissing: Boolean
        get() = kind == Kind.HTTP && (status == 404 || detail.contains(Regex("""(?i)model.*(not found|does not exist|not supported|decommissioned)|nofree""")))
}
