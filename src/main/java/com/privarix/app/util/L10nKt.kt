@file:JvmName("L10nKt")

package com.privarix.app.util

import android.content.Context

/**
 * 延迟解析的字符串：构造时只捕获 [resId] 与 args，调用时经 [L10n.ctx] 按当前应用语言取字符串；
 * args 中的 [txt] 结果同样在调用时解析。
 */
fun txt(resId: Int, vararg args: Any?): (Context) -> String = { base ->
    val resolved = args.map { arg -> if (arg is Function1<*, *>) (arg as (Context) -> Any?)(base) else arg }.toTypedArray()
    L10n.ctx(base).getString(resId, *resolved)
}
