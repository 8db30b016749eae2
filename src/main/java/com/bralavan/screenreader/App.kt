/*
 * Loads the native core when the process starts and applies its settings to the Android app.
 * pushStrings hands the app's localized strings to the core, and wrap returns a context in the
 * locale stored under "app_locale". pushStrings does nothing until the core is ready, while wrap
 * loads the core itself before it reads the key.
 */
package com.bralavan.screenreader

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.bralavan.screenreader.core.Core
import java.util.Locale

open class App : Application() {

    companion object {
        fun pushStrings(c: Context) {
            // If the core is not loaded, nothing is sent and the core keeps whatever strings it
            // already had.
            if (!Core.ready) return
            val sb = StringBuilder()
            var i = 0
            // Entries are separated by the record separator; app strings prefixed with "fsrx_" take precedence.
            Core.stringKeys().split('\n').forEach { k ->
                if (i++ > 0) sb.append('\u001e')
                var res = c.getResources().getIdentifier("fsrx_" + k, "string", c.getPackageName())
                if (res == 0) res = c.getResources().getIdentifier(k, "string", c.getPackageName())
                if (res != 0) sb.append(c.getString(res))
            }
            Core.setStrings(sb.toString())
        }

        fun wrap(base: Context): Context {
            // Prefers the application context and falls back to base when it is null; once the
            // core is ready this call does nothing.
            Core.load(base.getApplicationContext() ?: base)
            val lang = Core.get("app_locale")
            // An empty value, which is also what get returns before the core is ready, leaves base
            // unchanged.
            if (lang.length == 0) return base
            val l = Locale.forLanguageTag(lang)
            // Also sets the JVM default locale, so formatting across the whole process follows the
            // chosen language.
            Locale.setDefault(l)
            val cfg = Configuration(base.getResources().getConfiguration())
            cfg.setLocale(l)
            // Layout direction follows the locale, so right-to-left languages get mirrored
            // layouts.
            cfg.setLayoutDirection(l)
            return base.createConfigurationContext(cfg)
        }
    }

    override fun attachBaseContext(ctx: Context) { super.attachBaseContext(ctx) }

    override fun onCreate() {
        super.onCreate()
        // A failure is logged and swallowed, so ready stays false and the Core wrappers return
        // their defaults.
        try { Core.load(this) } catch (t: Throwable) { Log.w("FSR", "App.onCreate Core.load", t) }
    }
}
