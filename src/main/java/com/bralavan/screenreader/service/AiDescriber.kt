package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Describe the picture / icon / button on screen using a Gemini vision model
 * (same key as [Lightning]).
 *
 * Captures what is actually drawn (takeScreenshot()), crops to the focused
 * element when it has usable bounds, and uploads only that crop.
 * Opt-in: capture only runs when [FLAG] is enabled.
 */
object AiDescriber {

  const val FLAG = "ai_describe_image"

  private const val MAX_SIDE = 768
  private const val MIN_SIDE = 24

  private val thread by lazy {
    HandlerThread("fsr-ai-describe").apply { start() }
  }

  private val h by lazy { Handler(thread.looper) }
  private val exec = Executor { h.post(it) }

  @Volatile
  private var busy = false

  // Bumped per request. A timeout only clears busy if no newer request started
  // (screenshot callbacks cannot be cancelled), so user feedback can never wedge.
  @Volatile
  private var seq = 0

  fun run(service: ReaderService) {
    if (!Core.flag(FLAG)) {
      Core.speak(service.getString(R.string.ai_desc_off), false, false)
      return
    }
    if (Build.VERSION.SDK_INT < 30) {
      Core.speak(service.getString(R.string.ai_desc_fail), false, false)
      return
    }
    val key = Lightning.key(service)
    if (key.isNullOrBlank()) {
      Core.speak(service.getString(R.string.ai_desc_nokey), false, false)
      return
    }
    if (busy) {
      Core.speak(service.getString(R.string.ai_desc_working), false, false)
      return
    }
    var node: AccessibilityNodeInfo? = null
    var label = ""
    // Password fields must never reach the network.
    try {
      // Focus type 2 is passed as is. A lookup that throws leaves the node null, and the full
      // screen is described.
      node = service.findFocus(2)
    } catch (_: Throwable) {
      node = null
    }
    if (node?.isPassword == true) {
      Core.speak(service.getString(R.string.ai_desc_password), false, false)
      return
    }
    var box: IntArray? = null
    if (node != null) {
      val r = Rect()
      try {
        node.getBoundsInScreen(r)
      } catch (_: Throwable) {
        r.setEmpty()
      }
      label = (node.contentDescription?.toString() ?: node.text?.toString() ?: "")
        .trim().take(200)
      // An empty or unreadable bounds rect leaves box null, so the whole screen is sent.
      if (!r.isEmpty) box = intArrayOf(r.left, r.top, r.right, r.bottom)
    }
    busy = true
    // The sequence number must be taken before any posting, so the watchdog and finish both
    // compare against this request's value.
    val mySeq = ++seq
    Core.speak(service.getString(R.string.ai_desc_working), false, false)
    // The watchdog clears only this request, so an old timeout can never clear
    // a newer one.
    val t0 = SystemClock.uptimeMillis()
    h.post { shoot(service, key, box, label, mySeq, t0, 0) }
    // The timeout clears busy only if no newer request has started, because a screenshot callback
    // may never arrive.
    h.postDelayed(IntArgRunnable(mySeq, 0), 25_000)
  }

  /** The watchdog of request [mySeq]: clears busy unless a newer request started. */
  @JvmStatic
  fun clearBusyFor(mySeq: Int) {
    if (seq == mySeq) {
      busy = false
    }
  }

  /** Says [text] (posted to the main thread when a request ends). */
  @JvmStatic
  fun speakText(text: String) {
    Core.speak(text, false, false)
  }

  // Retries up to 3 times when screenshots are requested too quickly.
  @TargetApi(30)
  private fun shoot(
    service: ReaderService,
    key: String,
    box: IntArray?,
    label: String,
    mySeq: Int,
    t0: Long,
    retry: Int,
  ) {
    try {
      service.takeScreenshot(
        Display.DEFAULT_DISPLAY,
        exec,
        object : AccessibilityService.TakeScreenshotCallback {
          override fun onSuccess(result: AccessibilityService.ScreenshotResult) {
            val shot = copy(result)
            if (shot == null) {
              finish(service, mySeq, service.getString(R.string.ai_desc_fail), "no-bitmap")
              return
            }
            // The full screenshot is recycled even when encoding throws. The crop and scaled
            // copies are separate bitmaps.
            val jpeg = try {
              encode(shot, box)
            } finally {
              shot.recycle()
            }
            if (jpeg == null) {
              finish(service, mySeq, service.getString(R.string.ai_desc_fail), "crop")
              return
            }
            val tShot = SystemClock.uptimeMillis()
            var out: String? = null
            try {
              out = gemini(service, key, jpeg, label)
            } catch (t: Exception) {
              StallLog.note("ai describe: " + t.message)
            }
            // Structural timing only, no content, no key.
            StallLog.note(
              buildString {
                append("ai describe: shot ")
                append(tShot - t0)
                append(" ms, jpeg ")
                append(jpeg.size)
                append(" B, gemini ")
                append(SystemClock.uptimeMillis() - tShot)
                append(" ms, ok=")
                append(!out.isNullOrBlank())
              },
            )
            if (out.isNullOrBlank()) out = service.getString(R.string.ai_desc_fail)
            finish(service, mySeq, out, null)
          }

          override fun onFailure(error: Int) {
            // Rate-limit errors back off 400, 800 and then 1200 ms, up to three retries, before
            // reporting failure.
            if (error == AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT &&
              retry < 3
            ) {
              h.postDelayed(
                { shoot(service, key, box, label, mySeq, t0, retry + 1) },
                400L * (retry + 1),
              )
              return
            }
            if (error == AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW) {
              finish(service, mySeq, service.getString(R.string.ai_desc_secure), "secure")
            } else {
              finish(service, mySeq, service.getString(R.string.ai_desc_fail), "code$error")
            }
          }
        },
      )
    } catch (t: Throwable) {
      // A synchronous throw from takeScreenshot still has to reach finish, or busy stays set until
      // the watchdog fires.
      finish(service, mySeq, service.getString(R.string.ai_desc_fail), "threw $t")
    }
  }

  @TargetApi(30)
  private fun copy(result: AccessibilityService.ScreenshotResult): Bitmap? {
    val hb = try {
      result.hardwareBuffer
    } catch (_: Throwable) {
      return null
    }
    val closed = try {
      hb.isClosed
    } catch (_: Throwable) {
      true
    }
    if (closed) {
      try {
        hb.close()
      } catch (_: Throwable) {}
      return null
    }
    // A hardware bitmap cannot be compressed directly, so it is copied into a software ARGB_8888
    // bitmap below.
    val wrapped = try {
      Bitmap.wrapHardwareBuffer(hb, result.colorSpace)
    } catch (_: Throwable) {
      null
    }
    if (wrapped == null) {
      try {
        hb.close()
      } catch (_: Throwable) {}
      return null
    }
    // Whether the copy succeeds or fails, the wrapper and the buffer are both released, with the
    // buffer closed last.
    return try {
      wrapped.copy(Bitmap.Config.ARGB_8888, false)
    } catch (_: Throwable) {
      null
    } finally {
      // The buffer must be closed after use too, not only on paths that
      // return before the wrap.
      try {
        wrapped.recycle()
      } finally {
        try {
          hb.close()
        } catch (_: Throwable) {}
      }
    }
  }

  // Crop to the element and scale down so the longest side is MAX_SIDE.
  private fun encode(shot: Bitmap, box: IntArray?): ByteArray? {
    val crop = cropRect(box, shot.width, shot.height) ?: return null
    val w = crop[2] - crop[0]
    val h2 = crop[3] - crop[1]
    // With a full-image crop, createBitmap can return shot itself, which is why the cleanup
    // compares against shot before recycling.
    val cut = Bitmap.createBitmap(shot, crop[0], crop[1], w, h2)
    val dims = scaledSize(cut.width, cut.height, MAX_SIDE)
    val scaled = if (dims[0] == cut.width && dims[1] == cut.height) {
      cut
    } else {
      Bitmap.createScaledBitmap(cut, dims[0], dims[1], true)
    }
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
    if (scaled != cut) scaled.recycle()
    if (cut != shot) cut.recycle()
    return out.toByteArray()
  }

  /**
   * Pure crop-rect math: expand [box] to a region of at least 96 px per side
   * (or the image's short side), centered on the box, clamped to the image.
   * Returns [left, top, right, bottom] or null when the image is too small to
   * describe. Null, malformed or degenerate [box] = full image.
   */
  fun cropRect(box: IntArray?, iw: Int, ih: Int): IntArray? {
    // Images under 24 px on either side return null and are reported as a crop failure.
    if (iw < MIN_SIDE || ih < MIN_SIDE) return null
    if (box == null || box.size != 4) return intArrayOf(0, 0, iw, ih)
    val l0 = box[0].coerceIn(0, iw)
    val t0 = box[1].coerceIn(0, ih)
    val r0 = box[2].coerceIn(0, iw)
    val b0 = box[3].coerceIn(0, ih)
    // Boxes narrower than 2 px after clamping fall back to the full image.
    if (r0 - l0 < 2 || b0 - t0 < 2) return intArrayOf(0, 0, iw, ih)
    // On images smaller than 96 px, the minimum side becomes the image's short side, so the
    // expansion can still fit.
    val minSide = min(96, min(iw, ih))
    var l = l0
    var t = t0
    var r = r0
    var b = b0
    if (r - l < minSide) {
      // Grows the box symmetrically to minSide, then shifts it back inside the image. For example,
      // a 20-wide box at l=10 in a 1080 image becomes l=0, r=96. A box at l=1070, r=1080 becomes
      // l=984, r=1080.
      var nl = l - (minSide - (r - l) + 1) / 2
      if (nl < 0) nl = 0
      l = nl
      var nr = nl + minSide
      if (nr > iw) nr = iw
      r = nr
      nl = nr - minSide
      l = nl
      if (l < 0) l = 0
    }
    if (b - t < minSide) {
      var nt = t - (minSide - (b - t) + 1) / 2
      if (nt < 0) nt = 0
      t = nt
      var nb = nt + minSide
      if (nb > ih) nb = ih
      b = nb
      nt = nb - minSide
      t = nt
      if (t < 0) t = 0
    }
    return intArrayOf(l, t, r, b)
  }

  /** Same ratio, longest side = maxSide (never upscales). */
  fun scaledSize(w: Int, h: Int, maxSide: Int): IntArray {
    val longest = max(w, h)
    if (longest <= maxSide) return intArrayOf(w, h)
    // For example, 1080x2400 with a maxSide of 768 gives a ratio of 0.32 and a result of 345x768.
    // Truncation can shrink a side to 0, so each side is floored at 1.
    val r = maxSide.toDouble() / longest
    val nw = (w * r).toInt()
    val nh = (h * r).toInt()
    var a = nw
    if (a < 1) a = 1
    var b = nh
    if (b < 1) b = 1
    return intArrayOf(a, b)
  }

  private fun gemini(
    service: ReaderService,
    key: String,
    jpeg: ByteArray,
    label: String,
  ): String {
    var arabic = true
    try {
      // Arabic is the default if reading the locale fails.
      arabic = service.resources.configuration.locales.get(0).language == "ar"
    } catch (_: Throwable) {}
    val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
    val body = JSONObject()
      .put(
        "contents", org.json.JSONArray().put(
          JSONObject()
            .put("role", "user")
            .put(
              "parts", org.json.JSONArray()
                .put(JSONObject().put("inline_data", JSONObject().put("mime_type", "image/jpeg").put("data", b64)))
                .put(JSONObject().put("text", prompt(arabic, label))),
            ),
        ),
      )

    val url = "https://generativelanguage.googleapis.com/v1beta/models/" +
      Lightning.model(service) + ":generateContent"
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.connectTimeout = 8_000
    conn.readTimeout = 20_000
    conn.setRequestProperty("content-type", "application/json")
    // The key is sent as a header instead of in the URL, so it stays out of the request line.
    conn.setRequestProperty("x-goog-api-key", key)
    try {
      conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // Non-2xx responses throw, and the caller turns them into the generic failure message.
      if (code !in 200..299) {
        throw Exception("http $code")
      }
      val raw = (conn.inputStream).bufferedReader().readText()
      val root = JSONObject(raw)
      val parts = root.optJSONArray("candidates")?.optJSONObject(0)
        ?.optJSONObject("content")?.optJSONArray("parts")
      val text = StringBuilder()
      if (parts != null) {
        for (i in 0 until parts.length()) {
          // Text from all returned parts is joined, and parts with no text contribute nothing.
          text.append(parts.optJSONObject(i)?.optString("text") ?: "")
        }
      }
      return clean(text.toString())
    } finally {
      conn.disconnect()
    }
  }

  private fun finish(service: ReaderService, mySeq: Int, speak: String, diag: String?) {
    if (diag != null) {
      StallLog.note("ai describe failed: $diag")
    }
    // A run superseded by a newer request answers here too (the callback
    // arrives late). Its message is stale; stay quiet.
    if (seq != mySeq) return
    busy = false
    // Speak on the main thread.
    service.main.post(StringArgRunnable(speak, 0))
  }

  fun prompt(arabic: Boolean, label: String): String {
    val lang = if (arabic) "Gulf Arabic" else "English"
    return "You describe a phone screen picture for a blind user. Reply in " + lang + ", " +
      "at most 2 short spoken sentences (max 40 words), plain text, no markdown, no emoji. " +
      "Say what the picture or icon shows and any readable text in it. " +
      "Do not guess people's identity." + if (!label.isNullOrBlank()) {
        " The screen reader's current label for it is: \"" + label + "\"."
      } else {
        ""
      }
  }

  /**
   * Pure output cleaner: drop markdown characters, collapse whitespace, cap length.
   */
  fun clean(raw: String): String {
    val noMd = Pattern.compile("[*#`_]+").matcher(raw).replaceAll("")
    val flat = Pattern.compile("\\s+").matcher(noMd).replaceAll(" ")
    // Output is capped at 400 characters after whitespace is collapsed to single spaces.
    return flat.trim().take(400)
  }
}
