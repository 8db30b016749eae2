package com.bralavan.screenreader.service

/** Classification rules for earcons. */
object EarconRules {

  fun isToggle(className: CharSequence?): Boolean {
    val name = className?.toString() ?: return false
    // Matches by substring, so any class name containing these words, including subclasses named
    // after them, counts as a toggle.
    return name.contains("Switch") || name.contains("SwitchCompat")
        || name.contains("SwitchMaterial") || name.contains("CheckBox")
        || name.contains("ToggleButton") || name.contains("RadioButton")
  }

  /** True for System UI and for our own packages. */
  fun isSystemUi(pkg: CharSequence): Boolean {
    val p = pkg.toString()
    // Prefix match covers every package under com.bralavan.
    return p == "com.android.systemui" || p.startsWith("com.bralavan.")
  }
}
