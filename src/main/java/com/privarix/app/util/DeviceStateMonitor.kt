/*
 * Tracks device state for gesture actions, with all sensor, display and screen callbacks running
 * on one background handler thread. Gravity or accelerometer events collect in a reused batch, and
 * a flush turns them into the latest gravity vector plus posture codes sent to InstantTriggers.
 * foldReading merges three fold sources: the hinge sensor, window layout features reported by
 * callers, and the screen's smallest width on devices flagged foldable in prefs. ensureStarted
 * must run first; before it, handler, sensorManager and displayManager are null, so listener
 * updates, gravity waits and width lookups do nothing or return null. Status and snapshot methods
 * read the shared volatile fields without locking.
 */
package com.privarix.app.util

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.WindowManager

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo

import com.bralavan.screenreader.service.ServiceUtils
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.repository.InstantTriggerPrefs

import kotlinx.coroutines.delay

import java.util.Locale

/**
 * يلخّص حالة الجهاز لصالح إجراءات الإيماءات: حالة الطي، التوجّه (عبر الجاذبية)،
 * القفل، الشاشة، والتطبيق المواجه.
 */
object DeviceStateMonitor {

    private const val TAG = "DeviceStateMonitor"
    /** فترة تجميع أحداث مستشعر الجاذبية بالميكروثانية. */
    private const val BATCH_US = 200_000
    /** عمر الجاذبية الذي يُعدّ حديثاً فلا يُنتظر غيرها. */
    private const val GRAVITY_MAX_AGE_MS = 1500L
    /** مدة صلاحية تصنيف الطيّ الآتي من النافذة. */
    private const val WINDOW_MAX_AGE_MS = 600_000L

    /**
     * Set once in ensureStarted. While null, applyGravityListener and awaitFreshGravity return
     * without touching sensors.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Holds only the "foldable" flag here. Callers check isInitialized because markFoldable and
     * isKnownFoldable can run before ensureStarted.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context
    /**
     * Every sensor callback, display callback, screen broadcast and batch flush runs on this
     * thread's looper, so the batch fields need no lock.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Set only after every registration in ensureStarted has run. The status text methods return a
     * not-started message while it is false.
     */
    @Volatile private var started = false

    /**
     * Once any hinge event arrives this stays non-null, so the hinge outranks every other fold
     * source in foldReading from then on.
     */
    @Volatile private var hingeAngle: Float? = null
    /** وقت آخر قراءة لزاوية المَفصل (elapsedRealtime). */
    @Volatile private var hingeAt = 0L
    /**
     * Null means either no folding feature or a feature state other than FLAT or HALF_OPENED.
     */
    @Volatile private var windowFold: FoldState? = null
    @Volatile private var windowFoldAt = 0L // وقت آخر تصنيف من ميزة الطي في النافذة
    @Volatile private var windowFoldSource = 0 // معرّف نصّ المصدر يُعرض تفصيلاً؛ 0 = لا مصدر
    /**
     * Always replaced by a new three-element array and never changed in place, so other threads
     * get a consistent triple through the volatile reference.
     */
    @Volatile private var gravity: FloatArray? = null
    @Volatile var foregroundPackage: String? = null

    /** يوجد مستشعر زاوية مَفصل. */
    @Volatile var hasHingeSensor = false
        /**
         * Only ensureStarted sets this, on API 30 or later when a hinge sensor exists.
         */
        private set

    /**
     * elapsedRealtime of the last gravity update. gravityAgeMs, the one-second reuse check in the
     * flush, and awaitFreshGravity's change detection all read it.
     */
    @Volatile private var gravityAt = 0L
    @Volatile var foregroundAt = 0L

    /**
     * Chosen once in ensureStarted; applyGravityListener registers and unregisters this same
     * instance.
     */
    @Volatile private var gravSensor: Sensor? = null
    /**
     * Picks the sensor label in gravityText; the name below is only logged.
     */
    @Volatile private var gravitySensorIsGravity = false
    @Volatile private var gravitySensorName = ""

    /** هل مستمع الجاذبية مسجَّل الآن؟ */
    @Volatile private var gravOn = false

    /** حالة الدفعة الجارية؛ تُعدَّل على خيط المستشعر. */
    private var batchN = 0
    /**
     * Kind of the samples now in the batch. A kind change forces a flush first, so each run sees
     * only one kind.
     */
    private var batchAccel = false

    /** دفعة عيّنات الجاذبية: ثلاث قيم لكل عيّنة في [FmdCore.GravityBatcher.xyz]. */
    private val batch by lazy { FmdCore.GravityBatcher(64) }
    /**
     * Lets one posted flush cover every sample that arrives before it runs.
     */
    private var flushPosted = false
    private val flushGravity = Runnable { flushGravityBatch() }

    /** تُراد الجاذبية حين تحتاجها قاعدة وضعيّة ويتحقق الشرط الأساسي. */
    fun wantGravity(instantEnabled: Boolean, needsGravity: Boolean,
            screenOn: Boolean, callGate: Boolean): Boolean =
        needsGravity && wantGravity(instantEnabled, screenOn, callGate)

    /** المحفّزات الفورية مفعّلة والشاشة مضاءة أو مكالمة جارية. */
    fun wantGravity(instantEnabled: Boolean, screenOn: Boolean, callGate: Boolean): Boolean =
        instantEnabled && (screenOn || callGate)

    /** هل بين المفاتيح المفعّلة إيماءة فورية غير متعلقة بالطيّ (فتحتاج الجاذبية)؟ */
    fun needsGravity(enabledKeys: Collection<String>): Boolean = enabledKeys.any { key ->
        val type = try { GestureType.valueOf(key) } catch (_: Exception) { null }
        type != null && type.isInstant() && !type.isFoldInstant
    }

    private val gravityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Accelerometer events come from the fallback sensor chosen in ensureStarted.
            val acc = event.sensor.type == Sensor.TYPE_ACCELEROMETER
            if (acc || event.sensor.type == Sensor.TYPE_GRAVITY) {
                // لا تُخلط عيّنات العجلة والجاذبية في دفعة واحدة؛ تُفرَّغ الدفعة عند تغيّر النوع أو امتلائها.
                if ((batchN > 0 && acc != batchAccel) || batchN >= batch.capacity) flushGravityBatch()
                // The check above keeps batchN below capacity here, so slot batchN*3..+2 is in
                // range.
                val v = event.values; val xyz = batch.xyz
                xyz[batchN * 3] = v[0]; xyz[batchN * 3 + 1] = v[1]; xyz[batchN * 3 + 2] = v[2]
                batchN++; batchAccel = acc
                // Only the first sample of a burst posts a flush; later ones join the batch until
                // that runnable runs. With no handler the batch is flushed at once.
                if (!flushPosted) {
                    flushPosted = true
                    val h = handler
                    if (h == null) {
                        flushGravityBatch()
                        return
                    }
                    h.post(flushGravity)
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Runs on the handler thread, either posted or called directly when the kind changes or the
     * batch is full.
     */
    private fun flushGravityBatch() {
        // Cleared first so the next sensor event posts a new flush.
        flushPosted = false
        val n = batchN
        // The batch can already be empty when a forced flush emptied it before the posted runnable
        // ran.
        if (n == 0) return
        batchN = 0
        val fb = gravity
        // عيّنات العجلة تُعالَج بالاستناد إلى آخر جاذبية إن كانت أحدث من ثانية.
        val hist = batchAccel && fb != null && SystemClock.elapsedRealtime() - gravityAt < 1000L
        // With no previous gravity the reference passed is zeros and hist is false. Results are
        // read back from batch.xyz and batch.codes for the first valid entries.
        val valid = batch.run(n, fb?.get(0) ?: 0f, fb?.get(1) ?: 0f, fb?.get(2) ?: 0f, hist,
            batchAccel)
        // With no valid entry, the previous gravity and its timestamp are kept.
        if (valid <= 0) return
        val xyz = batch.xyz
        val last = (valid - 1) * 3
        // Copied into a new array because batch.xyz is reused by the next batch.
        gravity = floatArrayOf(xyz[last], xyz[last + 1], xyz[last + 2])
        gravityAt = SystemClock.elapsedRealtime()
        // Each valid entry's code is passed on in sample order.
        for (i in 0 until valid) InstantTriggers.onPosture(batch.codes[i])
    }

    private val hingeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Storing the angle makes the hinge the winning source in foldReading from now on.
            hingeAngle = event.values[0]; hingeAt = SystemClock.elapsedRealtime()
            markFoldable()
            // The whole fold reading is recomputed, so InstantTriggers gets the hinge-based state.
            InstantTriggers.onFold(foldReading().state.code)
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /** يبدأ المراقبة مرة واحدة: خيط المستشعر، المستشعرات، ومستمعو الشاشة والعرض. */
    @Synchronized fun ensureStarted(context: Context) {
        if (started) return
        // Keeps the application context, so the singleton never holds the caller's context.
        val app = context.applicationContext
        this.app = app
        prefs = app.getSharedPreferences("device_state", Context.MODE_PRIVATE)
        val t = HandlerThread("DeviceStateMonitor").apply { start() }
        thread = t
        val handler = Handler(t.looper)
        this.handler = handler
        // InstantTriggers gets the same handler, so its work shares the sensor thread.
        InstantTriggers.start(app, handler)
        val manager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager = manager
        // مستشعر الجاذبية مفضّل، والعجلة بديلة عنه.
        val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // With neither sensor, gravity stays null and posture() falls back to its fixed code.
        if (sensor != null) {
            gravitySensorIsGravity = sensor.type == Sensor.TYPE_GRAVITY
            gravitySensorName = sensor.name ?: ""
            gravSensor = sensor
            // The decision is posted to the handler, so the listener is registered shortly after
            // ensureStarted returns.
            updateGravityListener()
        }
        // إضاءة الشاشة وإطفاؤها يعيدان تقويم تسجيل مستمع الجاذبية.
        try {
            // The receiver runs on the handler thread; a failed registration is ignored, and the
            // listener then changes only on explicit updates.
            val screenFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    updateGravityListener()
                }
            }, screenFilter, null, handler)
        } catch (_: Exception) {}
        // TYPE_HINGE_ANGLE exists only from API 30.
        if (Build.VERSION.SDK_INT >= 30) {
            manager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE)?.let {
                hasHingeSensor = true
                markFoldable()
                manager.registerListener(hingeListener, it, SensorManager.SENSOR_DELAY_NORMAL, handler)
            }
        }
        val dm = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager = dm
        try {
            dm.registerDisplayListener(displayListener, handler)
        } catch (_: Exception) {}
        started = true
        Log.i(TAG, "started gravity=$gravitySensorName hinge=$hasHingeSensor")
    }

    /** يعيد تقييم الطيّ عند تغيّر الشاشة الافتراضية. */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            Log.d(TAG, "display $displayId changed")
            if (displayId == Display.DEFAULT_DISPLAY) InstantTriggers.onFold(foldReading().state.code)
        }
    }

    /** يسجّل مستمع الجاذبية أو يلغيه حسب الحاجة الحالية. */
    private fun applyGravityListener(handler: Handler) {
        val sm = sensorManager ?: return
        val s = gravSensor ?: return
        // If a read fails, instant triggers count as enabled and the screen as on, but a call
        // counts as absent.
        val instant = try { InstantTriggerPrefs(app).enabled } catch (_: Exception) { true }
        val screen = try {
            (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
        } catch (_: Exception) { true }
        val call = try {
            (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode in
                intArrayOf(AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION)
        } catch (_: Exception) { false }
        val keys = RuleDispatcher.enabledKeys()
        // Null means the rules are not loaded yet; warm-up is requested, and this pass treats
        // posture rules as absent.
        if (keys == null) {
            try { RuleDispatcher.warmUp(app) } catch (_: Exception) {}
        }
        val postureRule = keys != null && needsGravity(keys)
        val wantOn = wantGravity(
            instantEnabled = instant,
            needsGravity = postureRule,
            screenOn = screen,
            callGate = call,
        )
        // Skipping when unchanged avoids registering the same listener twice and keeps the
        // PowerAudit on and off calls paired.
        if (wantOn == gravOn) return
        // BATCH_US is the maximum report latency, so events can arrive in bursts that feed one
        // batch.
        if (wantOn) { sm.registerListener(gravityListener, s, SensorManager.SENSOR_DELAY_NORMAL, BATCH_US, handler); PowerAudit.on("sensor:gravity") }
        else { sm.unregisterListener(gravityListener, s); PowerAudit.off("sensor:gravity") }
        gravOn = wantOn
        Log.i(TAG, "gravity listener ${if (wantOn) "on" else "off"} " +
            "(instant=$instant postureRule=$postureRule screen=$screen call=$call)")
    }

    /** يعيد تقويم تسجيل مستشعر الجاذبية على خيط المستشعر. */
    fun updateGravityListener() {
        val h = handler ?: return
        h.post { applyGravityListener(h) }
    }

    /**
     * إن كانت آخر جاذبية أقدم من [GRAVITY_MAX_AGE_MS] يسجّل مستمعاً مؤقتاً سريعاً
     * وينتظر عيّنة جديدة حتى [maxAgeMs].
     */
    suspend fun awaitFreshGravity(maxAgeMs: Long = 600L) {
        if (gravityAgeMs() <= GRAVITY_MAX_AGE_MS) return
        val sm = sensorManager ?: return
        val s = sm.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val before = gravityAt
        val oneShot = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val v = event.values
                // Writes go straight to gravity, skipping the batch, so no posture codes are sent
                // for these samples.
                gravity = floatArrayOf(v[0], v[1], v[2]); gravityAt = SystemClock.elapsedRealtime()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        sm.registerListener(oneShot, s, SensorManager.SENSOR_DELAY_FASTEST, handler)
        try {
            val deadline = SystemClock.elapsedRealtime() + maxAgeMs
            while (SystemClock.elapsedRealtime() < deadline && gravityAt == before) delay(20)
            delay(40)
        } finally {
            // In finally, so a cancelled coroutine still unregisters the listener.
            sm.unregisterListener(oneShot)
        }
    }

    /** يحدّث تصنيف الطيّ من معلومات تخطيط النافذة. */
    fun onWindowLayoutInfo(info: WindowLayoutInfo, source: Int) {
        // Only the first folding feature is used.
        val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        if (fold == null) {
            // لا يُمحى تصنيف سجّله مصدر آخر.
            if (windowFoldSource == 0 || windowFoldSource == source) {
                windowFold = null; windowFoldAt = 0L
            }
            return
        }
        markFoldable()
        // Other states still record the time and source but leave windowFold null, so foldReading
        // skips this source.
        windowFold = when (fold.state) {
            FoldingFeature.State.FLAT -> FoldState.OPEN
            FoldingFeature.State.HALF_OPENED -> FoldState.HALF_OPEN
            else -> null
        }
        windowFoldAt = SystemClock.elapsedRealtime(); windowFoldSource = source
        // Posted so onFold runs on the handler thread; before start nothing is posted.
        handler?.post { InstantTriggers.onFold(foldReading().state.code) }
    }

    /** يحفظ أن الجهاز قابل للطي عند اكتشاف مصدر للطيّ. */
    private fun markFoldable() {
        // Writes only while the flag is unset, so repeated hinge events do not rewrite prefs.
        if (::prefs.isInitialized && !prefs.getBoolean("foldable", false))
            ServiceUtils.putBooleanPref(prefs, "foldable", true)
    }

    /** يمحو تصنيف الطيّ من النافذة إن كان من المصدر نفسه. */
    fun clearWindowFold(source: Int) {
        // A classification from another source is kept.
        if (windowFoldSource == source) { windowFold = null; windowFoldAt = 0L }
    }

    /**
     * Null on any failure, including a call before ensureStarted sets app.
     */
    fun isKeyguardLocked(): Boolean? =
        try { (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked } catch (_: Exception) { null }

    /** هل ضُبط قفل آمن (PIN/نمط/كلمة مرور). */
    fun isKeyguardSecure(): Boolean? =
        try { (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardSecure } catch (_: Exception) { null }

    fun isDeviceLocked(): Boolean? =
        try { (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceLocked } catch (_: Exception) { null }

    fun isScreenOn(): Boolean? =
        try { (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive } catch (_: Exception) { null }

    /**
     * Maps the three-state reading to a string: the yes id, the no id, or unknown.
     */
    private fun statusWord(c: Context, r: Boolean?, yes: Int, no: Int): String = c.getString(when (r) {
        true -> yes
        false -> no
        null -> R.string.word_unknown
    })

    /** الطيّ مع وسم مصدره. الأولوية: زاوية المَفصل ← ميزة الطي من النافذة (خلال آخر 10 دقائق)
     *  ← أصغر عرض للشاشة على جهاز معروف بقابلية الطي. */
    fun foldReading(): FoldReading {
        hingeAngle?.let { angle ->
            val s = FoldState.of(FmdCore.foldFromHinge(angle, HINGE_OPEN_DEG, HINGE_CLOSED_DEG))
            return FoldReading(s, txt(R.string.fold_src_hinge), txt(R.string.fold_detail_angle, angle.toInt()))
        }
        val wf = windowFold; val wSrc = windowFoldSource
        // Needs a state, a non-zero source, and an age under ten minutes. Past that, the width
        // fallback takes over.
        if (wf != null && wSrc != 0 &&
            SystemClock.elapsedRealtime() - windowFoldAt < WINDOW_MAX_AGE_MS)
            return FoldReading(wf, txt(R.string.fold_src_window), txt(wSrc))
        val sw = currentSmallestWidthDp()
        // Example: 673 dp on a known foldable gives OPEN and 411 dp gives CLOSED; on other devices
        // width alone never decides.
        if (sw != null && isKnownFoldable()) {
            // من 600dp فما فوق تُعدّ الشاشة مفتوحة.
            val s = if (sw >= 600) FoldState.OPEN else FoldState.CLOSED
            return FoldReading(s, txt(R.string.fold_src_screen), txt(R.string.fold_detail_sw, sw))
        }
        // The detail shows the width when it could be measured, so an unflagged device still
        // reports its size.
        return FoldReading(FoldState.UNKNOWN, txt(R.string.fold_src_none),
            if (sw != null) txt(R.string.fold_detail_sw_not_foldable, sw)
            else txt(R.string.state_read_failed))
    }

    /** عتبتا زاوية المَفصل للفتح والإغلاق بالدرجات. */
    const val HINGE_OPEN_DEG = 150f
    const val HINGE_CLOSED_DEG = 30f

    /** الجهاز قابل للطي: فيه مستشعر مَفصل أو سبق اكتشاف ذلك. */
    fun isKnownFoldable(): Boolean {
        if (hasHingeSensor) return true
        return ::prefs.isInitialized && prefs.getBoolean("foldable", false)
    }

    private var displayManager: DisplayManager? = null

    /** أصغر عرض للشاشة بوحدات dp؛ إن كانت الشاشة الافتراضية مطفأة يُقاس أول عرض مضاء بدلاً منها. */
    fun currentSmallestWidthDp(): Int? {
        val dm = displayManager ?: return null
        return try {
            val d = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
            if (d.state == Display.STATE_OFF)
                swOf(dm.displays.firstOrNull { it.state == Display.STATE_ON } ?: d)
            else swOf(d)
        } catch (_: Exception) { null }
    }

    /** أصغر بُعدَي العرض الحقيقي محوَّلاً إلى dp. */
    private fun swOf(d: Display): Int {
        // Real metrics cover the full panel, including system bars.
        val m = DisplayMetrics().also { d.getRealMetrics(it) }
        val px = minOf(m.widthPixels, m.heightPixels)
        // Example: 1080 px at 420 dpi gives 1080*160/420 = 411.4, truncated to 411.
        return (px * 160f / m.densityDpi).toInt()
    }

    fun posture(): Posture {
        val g = gravity
        // Without any gravity reading a fixed code is used and FmdCore is not consulted; otherwise
        // the reading's age is passed along.
        val code = if (g == null) 7 else FmdCore.posture(
            g[0], g[1], g[2], true,
            gravityAgeMs(),
            6000L
        )
        return Posture.of(code)
    }

    /**
     * Long.MAX_VALUE when there is no reading, so it is always above GRAVITY_MAX_AGE_MS in
     * awaitFreshGravity.
     */
    fun gravityAgeMs(): Long = if (gravity == null) Long.MAX_VALUE
    else SystemClock.elapsedRealtime() - gravityAt

    /** بصمة الحالة: قفل الشاشة، أمانه، قفل الجهاز، الشاشة، الطيّ، الوضعيّة. */
    fun snapshot(): IntArray = intArrayOf(
        snapshotValue(isKeyguardLocked()),
        snapshotValue(isKeyguardSecure()), snapshotValue(isDeviceLocked()),
        snapshotValue(isScreenOn()), foldReading().state.code, posture().code,
    )

    /** يحوّل القراءة إلى قيمة ثابتة للبصمة: -1 مجهول، 1 صحيح، 0 خطأ. */
    private fun snapshotValue(r: Boolean?): Int = when (r) { true -> 1; false -> 0; null -> -1 }

    fun statusTextAr(context: Context): String {
        val c = L10n.ctx(context)
        // Checked first because the lock and screen queries need app, which only ensureStarted
        // sets.
        if (!started) return c.getString(R.string.status_not_started)
        val kg = isKeyguardLocked(); val dl = isDeviceLocked(); val so = isScreenOn()
        val fg = foregroundPackage
        val lockLine = c.getString(R.string.status_lock, statusWord(c, kg, R.string.word_locked_f, R.string.word_unlocked_f),
            statusWord(c, dl, R.string.word_locked_m, R.string.word_unlocked_m))
        val screenLine = c.getString(R.string.status_screen, statusWord(c, so, R.string.word_on, R.string.word_off))
        val fgLine = c.getString(R.string.status_fg, fg ?: c.getString(R.string.status_fg_unknown))
        val hingeLine = c.getString(R.string.status_hinge,
            c.getString(if (hasHingeSensor) R.string.word_present else R.string.word_absent),
            c.getString(if (isKnownFoldable()) R.string.word_yes else R.string.word_not_detected))
        return listOf(hingeLine, c.getString(R.string.status_gravity, gravityText(c)), lockLine, screenLine, fgLine)
            .joinToString("\n")
    }

    /** نصّ آخر قراءة للجاذبية ونوع مستشعرها وعمرها. */
    fun gravityText(context: Context): String {
        val c = L10n.ctx(context)
        val g = gravity ?: return c.getString(R.string.gravity_none)
        // Locale.US keeps a dot as the decimal separator in every app language.
        fun Float.fmt() = String.format(Locale.US, "%.1f", this)
        return c.getString(
            R.string.gravity_fmt,
            g[0].fmt(), g[1].fmt(), g[2].fmt(),
            c.getString(if (gravitySensorIsGravity) R.string.sensor_gravity else R.string.sensor_accel),
            gravityAgeMs().coerceAtMost(99999L),
        )
    }

    fun phoneStatusText(context: Context): String {
        val c = L10n.ctx(context)
        if (!started) return c.getString(R.string.status_not_started)
        val reading = foldReading(); val pos = posture()
        // Codes 0, 1 and 2 map to unfolded, half open and folded; any other code shows as unknown.
        val foldText = c.getString(when (reading.state.code) {
            0 -> R.string.ps_unfolded; 1 -> R.string.ps_half
            2 -> R.string.ps_folded; else -> R.string.word_unknown
        })
        // A failed read gives -1, which is shown as unknown below.
        val rot = try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        } catch (_: Exception) { -1 }
        val orientText = when (pos) {
            Posture.FACE_UP, Posture.FACE_DOWN -> "${c.getString(R.string.ps_or_flat)} - ${c.getString(pos.labelRes)}"
            Posture.UPSIDE_DOWN -> c.getString(R.string.ps_or_upside)
            Posture.LANDSCAPE_LEFT, Posture.LANDSCAPE_RIGHT -> "${c.getString(R.string.ps_or_land)} - ${c.getString(pos.labelRes)}"
            Posture.PORTRAIT -> c.getString(R.string.ps_or_portrait)
            else -> c.getString(pos.labelRes)
        }
        val foldLine = c.getString(R.string.ps_fold, foldText)
        val srcLine = c.getString(R.string.status_fold_source, reading.source(c), reading.detail(c))
        val posLine = c.getString(R.string.status_posture, c.getString(pos.labelRes))
        val orientLine = c.getString(R.string.ps_orient, orientText)
        // Rotation constants 0 to 3 become degrees; for example 3 becomes 270°.
        val rotLine = c.getString(R.string.ps_rotation, if (rot < 0) c.getString(R.string.word_unknown) else "${rot * 90}°")
        val gravLine = c.getString(R.string.status_gravity, gravityText(c))
        return listOf(foldLine, srcLine, posLine, orientLine, rotLine, gravLine).joinToString("\n")
    }
}
