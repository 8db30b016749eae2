/*
 * Holds the settings for one automatic trigger, with every field optional so that each source type
 * fills only the fields it uses. Equality and hashing are written by hand over all 22 constructor
 * fields. Both methods must list the same fields so that equal configs always share a hash code.
 */
package com.privarix.app.data.model

/**
 * إعدادات التشغيل التلقائي. فئة واحدة لكل المصادر؛ تُفعَّل الحقول المنطبقة على
 * نوع المصدر المختار.
 */
data class TriggerConfig(
    val level: Int? = null,        // المستوى المطلوب للمصدر
    val direction: String? = null, // اتجاه المقارنة مع المستوى
    val source: String? = null,    // نوع المصدر الفرعي للحساس
    val ssid: String? = null,
    val btAddress: String? = null,
    val btName: String? = null,
    val number: String? = null,
    val contactName: String? = null,
    val app: String? = null,       // اسم حزمة التطبيق
    val appLabel: String? = null,  // اسم التطبيق للعرض
    val text: String? = null,
    val match: String? = null,     // طريقة مطابقة النص
    val time: String? = null,
    val days: Int? = null,         // قناع بتات الأيام
    val minutes: Int? = null,      // مدة المؤقت بالدقائق
    val date: String? = null,
    val sun: String? = null,       // الشروق أو الغروب
    val offsetMin: Int? = null,    // إزاحة دقائق للشروق/الغروب
    val lat: Double? = null,       // إحداثيات المكان
    val lon: Double? = null,
    val radiusM: Int? = null,
    val placeName: String? = null,
) {
    /**
     * Compares field by field and stops at the first mismatch. A field added to the constructor
     * but not checked here would let two configs that differ only in that field compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Besides rejecting other types, this check smart-casts other so its fields can be read
        // below.
        if (other !is TriggerConfig) return false

        if (level != other.level) return false
        if (direction != other.direction) return false
        if (source != other.source) return false
        if (ssid != other.ssid) return false
        if (btAddress != other.btAddress) return false
        if (btName != other.btName) return false
        if (number != other.number) return false
        if (contactName != other.contactName) return false
        if (app != other.app) return false
        if (appLabel != other.appLabel) return false
        if (text != other.text) return false
        if (match != other.match) return false
        if (time != other.time) return false
        if (days != other.days) return false
        if (minutes != other.minutes) return false
        if (date != other.date) return false
        if (sun != other.sun) return false
        if (offsetMin != other.offsetMin) return false
        // مقارنة الكائنات المغلّفة (equals) لا مقارنة IEEE للأعداد العشرية
        if ((lat as Any?) != other.lat) return false
        // As with lat, two NaN longitudes compare equal here, while 0.0 and -0.0 do not.
        if ((lon as Any?) != other.lon) return false
        if (radiusM != other.radiusM) return false
        if (placeName != other.placeName) return false

        return true
    }

    /**
     * Folds the fields in the same order as equals, multiplying by 31 at each step and letting Int
     * overflow wrap.
     */
    override fun hashCode(): Int {
        // A null field adds 0. For example, with only placeName set to "x", every earlier step
        // stays 0 and the result is "x".hashCode(), which is 120.
        var result = level?.hashCode() ?: 0
        result = 31 * result + (direction?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (ssid?.hashCode() ?: 0)
        result = 31 * result + (btAddress?.hashCode() ?: 0)
        result = 31 * result + (btName?.hashCode() ?: 0)
        result = 31 * result + (number?.hashCode() ?: 0)
        result = 31 * result + (contactName?.hashCode() ?: 0)
        result = 31 * result + (app?.hashCode() ?: 0)
        result = 31 * result + (appLabel?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (match?.hashCode() ?: 0)
        result = 31 * result + (time?.hashCode() ?: 0)
        result = 31 * result + (days?.hashCode() ?: 0)
        result = 31 * result + (minutes?.hashCode() ?: 0)
        result = 31 * result + (date?.hashCode() ?: 0)
        result = 31 * result + (sun?.hashCode() ?: 0)
        result = 31 * result + (offsetMin?.hashCode() ?: 0)
        // Hashes the boxed Double, which agrees with the boxed comparison in equals for NaN and
        // for signed zero.
        result = 31 * result + (lat?.hashCode() ?: 0)
        result = 31 * result + (lon?.hashCode() ?: 0)
        result = 31 * result + (radiusM?.hashCode() ?: 0)
        result = 31 * result + (placeName?.hashCode() ?: 0)
        return result
    }
}
