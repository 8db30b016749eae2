package com.privarix.app.lightning

object LtErrPick {
    /**
     * 429 من جيميني: نصّ 'limit: 0' أو 'free_tier... limit... 0' ⇒ HTTP موسوم بـ nofree،
     * وإلا ⇒ استنفاد (QUOTA). التفاصيل تُقصّ إلى 200 حرف.
     */
    fun gemini429(msg: String): LtError =
        if (Regex("""(?i)limit:\s*0\b|free_tier.*limit.*\b0\b""").containsMatchIn(msg))
            /**
             * The take(200) applies to the whole message including its prefix, so the stored
             * detail never exceeds 200 chars.
             */
            LtError(LtError.Kind.HTTP, "429 nofree $msg".take(200))
        else
            LtError(LtError.Kind.QUOTA, "429 $msg".take(200))

    /** يبقى الخطأ الحالي، إلا إن غاب أو كان استنفاداً والجديد ليس استنفاداً ولا شبكة. */
    fun pick(cur: LtError?, new: LtError): LtError =
        if (cur == null || (cur.kind == LtError.Kind.QUOTA && new.kind != LtError.Kind.QUOTA && new.kind != LtError.Kind.NET)) new
        else cur
}
