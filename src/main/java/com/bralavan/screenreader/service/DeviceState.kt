/*
 * Listens for screen, unlock and power broadcasts, and reads a battery snapshot at start. It
 * pushes numeric lock, charging, minute-of-day and sensor values into Core.setState, and plays
 * sounds through the service's player when the sounds_on flag is set. start registers the
 * receiver, replays the current battery intent through the same onReceive, then publishes lock
 * state, the minute and sensor listening; stop undoes the registration and the sensor listener.
 * Every broadcast ends in refreshLock, which calls sensors, so sensor listening is rechecked
 * against Core.ready and Core.usesSensors on each event.
 */
package com.bralavan.screenreader.service

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bralavan.screenreader.core.Core
import java.util.TimeZone

/**
 * Feeds system conditions into [Core] state: lock state, charging, time of day and sensors,
 * and plays the matching system sounds.
 */
class DeviceState(private val context: Context) : SensorEventListener {
  private val keyguardManager = context.getSystemService(KeyguardManager::class.java)

  private val sensorManager = context.getSystemService(SensorManager::class.java)
  private var listening = false
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Null until the first battery intent is handled, so that first pass never plays the full sound;
   * only a later false to true change does.
   */
  private var wasFull: Boolean? = null
  private var wasLocked = false

  @Volatile private var lastMinute = -1

  /**
   * Runs 700 ms after screen-off and plays its sound only when the keyguard goes from unlocked to
   * locked; any exception counts as unlocked.
   */
  private val lockCheck = Runnable {
    val locked = try {
      keyguardManager.isKeyguardLocked
    } catch (_: Throwable) {
      false
    }
    if (locked && !wasLocked) {
      sys(96, true)
    }
    wasLocked = locked
  }

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
      when (intent.action) {
        Intent.ACTION_SCREEN_ON -> {
          // Drops a lock check still pending from a recent screen-off, so a quick screen-on does
          // not trigger its sound.
          handler.removeCallbacks(lockCheck)
          ReaderService.instance?.let { it.keepAlive?.update(it) }
          sys(38)
        }
        Intent.ACTION_SCREEN_OFF -> {
          sys(37, true)
          handler.postDelayed(lockCheck, 700)
        }
        Intent.ACTION_USER_PRESENT -> {
          // Clearing this lets the next screen-off lock play the lock sound again.
          wasLocked = false
          sys(39)
        }
        Intent.ACTION_POWER_CONNECTED -> {
          Core.setState(6, 1, "")
          sys(29)
        }
        Intent.ACTION_POWER_DISCONNECTED -> {
          Core.setState(6, 0, "")
          sys(30)
        }
        Intent.ACTION_BATTERY_LOW -> sys(31)
        Intent.ACTION_BATTERY_CHANGED -> {
          // Any non-zero plug type counts as plugged.
          val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
          Core.setState(6, if (plugged) 1 else 0, "")
          val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
          val full = status == BatteryManager.BATTERY_STATUS_FULL && plugged
          if (full && wasFull == false) {
            ReaderService.instance?.sounds?.event(69)
          }
          wasFull = full
        }
      }
      refreshLock()
      // Posted 1200 ms after screen-off, which is later than the 700 ms lock check posted above.
      if (intent.action == Intent.ACTION_SCREEN_OFF)
        handler.postDelayed({ ReaderService.instance?.let { it.keepAlive?.update(it) } }, 1200)
    }
  }

  /** Plays system sound [id] when sounds are enabled; [pool] selects the pooled player. */
  private fun sys(id: Int, pool: Boolean = false) {
    val sounds = ReaderService.instance?.sounds ?: return
    if (!Core.flag("sounds_on")) return
    if (pool) sounds.playPool(id) else sounds.play(id)
  }

  fun start() {
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_SCREEN_ON)
      addAction(Intent.ACTION_SCREEN_OFF)
      addAction(Intent.ACTION_USER_PRESENT)
      addAction(Intent.ACTION_POWER_CONNECTED)
      addAction(Intent.ACTION_POWER_DISCONNECTED)
      addAction(Intent.ACTION_BATTERY_LOW)
    }
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(
        receiver,
        filter,
        Context.RECEIVER_NOT_EXPORTED
      )
    } else {
      context.registerReceiver(receiver, filter)
    }
    // Registering a null receiver returns the sticky battery intent without subscribing; feeding
    // it to onReceive seeds the charging state and wasFull.
    context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      ?.let { receiver.onReceive(context, it) }
    refreshLock()
    tickTime()
    sensors()
  }

  fun stop() {
    try { context.unregisterReceiver(receiver) } catch (_: Throwable) {}
    sensorManager.unregisterListener(this)
    listening = false
  }

  /** Publishes the local minute of the day when it has changed. */
  fun tickTime() {
    val now = System.currentTimeMillis()
    // Adds the zone offset, converts to minutes and wraps at 1440; for example, 23:30 UTC with a
    // +2 h offset gives (1410 + 120) % 1440 = 90, which is 01:30 local.
    val minute = (((now + TimeZone.getDefault().getOffset(now)) / 60_000) % 1440).toInt()
    if (minute == lastMinute) return
    lastMinute = minute
    Core.setState(7, minute, "")
  }

  fun refreshLock() {
    try {
      Core.setState(1, if (keyguardManager.isKeyguardLocked) 1 else 0, "")
      Core.setState(2, if (keyguardManager.isKeyguardSecure) 1 else 0, "")
      Core.setState(3, if (keyguardManager.isDeviceLocked) 1 else 0, "")
    } catch (_: Throwable) {}
    sensors()
  }

  /** Listens to gravity (or the accelerometer without it) and the hinge angle while the core uses sensors. */
  fun sensors() {
    val wantSensors = Core.ready && Core.usesSensors()
    // Returns early when nothing changed, so listeners are never registered twice or removed while
    // already off.
    if (wantSensors == listening) return
    listening = wantSensors
    if (wantSensors) {
      val gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
      // The accelerometer is used only when there is no gravity sensor; both report through the
      // else branch of onSensorChanged.
      if (gravity != null) sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_NORMAL)
      else sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        ?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
      sensorManager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE)?.let {
        sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
      }
    } else sensorManager.unregisterListener(this)
  }

  override fun onSensorChanged(e: SensorEvent) {
    when (e.sensor.type) {
      // The hinge angle is truncated to an Int, while every other registered sensor passes its
      // three axis values to Core.gravity.
      Sensor.TYPE_HINGE_ANGLE -> Core.setState(10, e.values[0].toInt(), "")
      else -> Core.gravity(e.values[0], e.values[1], e.values[2])
    }
  }
  override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
}
