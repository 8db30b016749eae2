/*
 * Bridges Kotlin to the native library "fsr_core". It declares the numeric codes shared with that
 * library, its external functions, and wrappers guarded by ready. load has to succeed before call,
 * get, set and hot do anything; until then they return a default or do nothing. onEffect and onNav
 * are static entry points that pass effect codes to whatever receiver is currently stored in
 * effects. Configuration is kept in fsr_config.json, in the device-protected files directory while
 * the user is locked and in the normal files directory otherwise.
 */
package com.bralavan.screenreader.core

import android.content.Context
import java.nio.ByteBuffer

object Core {
    const val EV_WEB_NAV_FAILED = 1
    const val EV_PRON_GET       = 2
    const val EV_PRON_SET       = 3
    const val EV_PRON_TEST      = 4
    const val EV_PROFILE_GET    = 5
    const val EV_PROFILE_SET    = 6
    const val EV_PROFILE_LIST   = 7
    const val EV_LABEL_SET      = 8
    const val EV_LABELS_GET     = 9
    const val EV_LABELS_SET     = 10
    const val EV_NOTIF          = 11
    const val EV_NOTIF_LIST     = 12
    const val EV_NOTIF_CLEAR    = 13
    const val EV_NOTIF_READ     = 14
    const val EV_SEL            = 15
    const val EV_MENU_RUN       = 16
    const val EV_SEARCH         = 17
    const val EV_SCROLL_RESULT  = 18

    const val F_HOVER        = 1
    const val F_FOCUSED      = 2
    const val F_NODE_UPDATE  = 3
    const val F_WINDOWS      = 4
    const val F_TEXT         = 5
    const val F_NOTIFY       = 6
    const val F_ANNOUNCE     = 7
    const val F_TOUCH        = 8

    const val POLITE_TAG_BASE = 0x40000000
    const val P_REFRESH  = 0
    const val P_HOVER    = 1
    const val P_FOCUSED  = 2
    const val P_UPDATE   = 3

    const val T_EXPLORE    = 1
    const val T_CLICK      = 2
    const val T_LONG_CLICK = 3
    const val T_DELEGATE   = 4
    const val T_EXPLORE_AT = 5
    const val T_GESTURE    = 6

    /**
     * These are single-bit masks that hot() tests against the bitmask returned by hotCfg().
     */
    const val HOT_PRACTICE     = 1
    const val HOT_MIXER        = 2
    const val HOT_TTS_EARCONS  = 4
    const val HOT_PAUSED       = 8

    /**
     * These event codes are passed as the code argument of call/ev, alongside the EV_ codes 1 to
     * 18 above.
     */
    const val EV_RESTORE_MERGE    = 46
    const val EV_RESTORE_SHORTCUT = 47
    const val EV_RESTORE_MAY      = 48

    const val EV_KEY         = 40
    const val EV_KEY_TICK    = 41
    const val EV_CLIP        = 42
    const val EV_PAUSE       = 43
    const val EV_CURTAIN     = 44
    const val EV_CALLER      = 45

    /**
     * Volatile so that every thread sees the result of load; only load can change it.
     */
    @Volatile
    var ready = false
        private set
    /**
     * While this is null, onEffect and onNav drop every effect.
     */
    @Volatile
    var effects: Effects? = null

    /**
     * These numbers arrive as the code in Effects.onEffect; onNav itself emits FOCUS, EARCON and
     * SPEAK.
     */
    const val SPEAK      = 1
    const val STOP       = 2
    const val EARCON     = 3
    const val VIBRATE    = 14
    const val WINDOWS    = 9
    const val CLICK      = 5
    const val LONG_CLICK = 6
    const val FOCUS      = 4
    const val SCROLL     = 7
    const val REFRESH    = 8
    const val TAP        = 13
    const val ACTION     = 10
    const val EDIT       = 18
    const val ASK        = 17
    const val APPLY      = 15
    const val OCR        = 12
    const val WEB_NAV    = 16
    const val COPY       = 11

    interface Effects {
        fun onEffect(code: Int, param1: Long, param2: Int, param3: Int, param4: String?)
    }

    @JvmStatic external fun init(cfgPath: String): Boolean
    @JvmStatic external fun cfgGet(key: String): String
    @JvmStatic external fun cfgSet(key: String, value: String)
    @JvmStatic external fun cfgExport(): String
    @JvmStatic external fun cfgImport(json: String): Boolean
    @JvmStatic external fun stringKeys(): String
    @JvmStatic external fun setStrings(tsv: String)
    @JvmStatic external fun silentByDefault(id: Int): Boolean
    @JvmStatic external fun predictSpeak(id: Int): String
    @JvmStatic external fun predictEarcon(id: Int): Int
    @JvmStatic external fun usesSensors(): Boolean
    @JvmStatic external fun gravity(x: Float, y: Float, z: Float)
    @JvmStatic external fun hotCfg(): Int
    @JvmStatic external fun toneWav(kind: Int): ByteArray?
    @JvmStatic external fun announce(text: String)
    @JvmStatic external fun setScreen(w: Int, h: Int)
    @JvmStatic external fun text(isWeb: Boolean, pkg: String, raw: String, words: Int, chars: Int, selStart: Int)
    @JvmStatic external fun touch(ev: ByteBuffer): Long
    @JvmStatic external fun touchCommit(code: Int)
    @JvmStatic external fun touchSetup(density: Float)
    @JvmStatic external fun touchTick(nowMs: Long): Long
    @JvmStatic external fun gesture(code: Int): Boolean
    @JvmStatic external fun gestureNames(): String
    @JvmStatic external fun gestureActions(name: String): String
    @JvmStatic external fun setGestureActions(name: String, json: String): Boolean
    @JvmStatic external fun resetGesture(name: String)
    @JvmStatic external fun gestTiming(): Long
    @JvmStatic external fun assignedCounts(): IntArray
    @JvmStatic external fun nodes(kind: Int, appWindowId: Int, hasFocus: Boolean, nodeWords: ByteBuffer, n: Int, infoWords: ByteBuffer, m: Int)
    @JvmStatic external fun speak(text: String, interrupt: Boolean, assertive: Boolean)
    @JvmStatic external fun speechTiming(callbackMs: Long, startMs: Long, completeMs: Long)
    @JvmStatic external fun speechStarted(id: Int)
    @JvmStatic external fun speechDone(id: Int)
    @JvmStatic external fun windows(appKinds: IntArray, inputMethodName: String)
    @JvmStatic external fun setState(kind: Int, focusId: Int, focusBounds: String)
    @JvmStatic external fun content(kind: Int, oldn: Int, newn: Long)
    @JvmStatic external fun filter(res: Int, wId: Int, eTime: Int, pos: Int, textCode: Long): Int
    @JvmStatic external fun filterBatch(data: ByteBuffer, n: Int)
    @JvmStatic external fun run(line: String, silent: Boolean): Boolean
    @JvmStatic external fun runNamed(name: String): Boolean
    @JvmStatic external fun evalConds(conds: String): Boolean
    @JvmStatic external fun backupMake(path: String, name: String, now: Long): String
    @JvmStatic external fun backupRestore(path: String): String
    @JvmStatic external fun stats(): String
    @JvmStatic external fun ev(code: Int, a: Long, b: Int, data: String?): String
    @JvmStatic external fun ocrPreprocess(px: IntArray)
    @JvmStatic external fun ocrUpscale(w: Int, h: Int, dark: Boolean): Float
    @JvmStatic external fun ocrResult(id: Int, scale: Long, lineSpaces: IntArray, lineOutlines: BooleanArray, text: String)

    /**
     * Returns null only when the core is not loaded, so callers can tell that case apart from any
     * string the core returns.
     */
    fun call(code: Int, a: Long = 0, b: Int = 0, data: String? = null): String? = if (ready) ev(code, a, b, data) else null

    fun get(key: String): String = if (ready) cfgGet(key) else ""

    fun set(key: String, value: String) { if (ready) cfgSet(key, value) }

    /**
     * Only the exact value "1" counts as true, so an empty or unloaded value reads as false.
     */
    fun flag(key: String): Boolean = get(key) == "1"

    fun setFlag(key: String, v: Boolean) = set(key, if (v) "1" else "0")

    /**
     * An empty or non-numeric value falls back to def; for example "12" gives 12 and "" gives def.
     */
    fun int_(key: String, def: Int): Int = get(key).toIntOrNull() ?: def

    /**
     * The whole bitmask is read on every call; before load the caller's default is returned rather
     * than false.
     */
    fun hot(bit: Int, def: Boolean): Boolean = if (!ready) def else (hotCfg() and bit) != 0

    @JvmStatic
    fun onEffect(code: Int, p1: Long, p2: Int, p3: Int, text: String?) {
        effects?.onEffect(code, p1, p2, p3, text)
    }

    // Each of the three 2-bit slots in prefs selects focus (0), earcon (1) or speech (otherwise).
    @JvmStatic
    fun onNav(prefs: Int, pitch: Long, speed: Int, volume: Int, pan: Long, tone: Int, text: String) {
        // The receiver is captured once, so all three slots reach the same receiver even if
        // effects is replaced during the loop.
        val e = effects ?: return
        // Slot i is bits 2i and 2i+1, handled from low to high. For prefs 36 (binary 100100), slot
        // 0 is 0 (focus), slot 1 is 1 (earcon) and slot 2 is 2 (speech).
        for (i in 0 until 3) {
            when ((prefs shr (2 * i)) and 3) {
                // Each effect reuses the arguments in its own way: focus gets pitch and speed, the
                // earcon gets volume, and speech gets pan, tone and text.
                0 -> e.onEffect(FOCUS, pitch, speed, 0, null)
                1 -> {
                    // The value is 1 only when tone is 0 and one of the next two slots holds
                    // exactly 2. For prefs 36 at slot 1, prefs shr 4 is 2, so it is 1; a following
                    // 3 still speaks but does not count here.
                    val lower = if (tone != 0) 0
                        else if ((prefs shr (2 * (i + 1))).let { ((it and 3) == 2) || (((it shr 2) and 3) == 2) }) 1 else 0
                    e.onEffect(EARCON, lower.toLong(), volume, 0, null)
                }
                else -> e.onEffect(SPEAK, pan, tone, 0, text)
            }
        }
    }

    fun load(ctx: Context) {
        // Once init has succeeded, later calls return here; if init failed, the next call tries
        // loading and init again.
        if (ready) return
        try {
            System.loadLibrary("fsr_core")
            val dir = try {
                val um = ctx.getSystemService(android.os.UserManager::class.java)
                // Credential-encrypted storage is unavailable before the user unlocks, so
                // device-protected storage is used then. Any exception falls back to filesDir,
                // which means the config path can differ before and after unlock.
                if (um != null && !um.isUserUnlocked()) ctx.createDeviceProtectedStorageContext().filesDir else ctx.filesDir
            } catch (t: Throwable) { ctx.filesDir }
            // ready takes init's result, so an init that returns false leaves every wrapper
            // inactive.
            ready = init(java.io.File(dir, "fsr_config.json").absolutePath)
        } catch (t: Throwable) { android.util.Log.e("FSR", "native core", t) }
    }
}
