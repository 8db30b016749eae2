/*
 * Sends one blocking HTTP request and returns the status code with the body text, turning
 * transport exceptions into LtError values of kind NET. errorMessage pulls a short message out of
 * a JSON error body. Both timeouts are shared mutable settings, read again on each request.
 */
package com.privarix.app.lightning

import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

object LtHttp {
  class Resp(val code: Int, val body: String)

  var connectTimeoutMs = 10_000
  var readTimeoutMs = 30_000

  fun request(url: String, method: String, headers: Map<String, String>, body: String?): Resp {
    val conn = (URL(url).openConnection() as HttpURLConnection)
    try {
      conn.requestMethod = method
      conn.connectTimeout = connectTimeoutMs
      conn.readTimeout = readTimeoutMs
      for ((k, v) in headers) conn.setRequestProperty(k, v)
      if (body != null) {
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toByteArray()) }
      }
      // Transport failures carry a fixed short tag, never exception messages.
      val code = conn.responseCode
      // Non-2xx responses are read from errorStream, which may be null; orEmpty then gives "", so
      // a bodiless 404 becomes Resp(404, "").
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      return Resp(code, text)
    } catch (e: UnknownHostException) {
      throw LtError(LtError.Kind.NET, "dns")
    } catch (e: SocketTimeoutException) {
      throw LtError(LtError.Kind.NET, "timeout")
    } catch (e: IOException) {
      throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
    } finally {
      conn.disconnect()
    }
  }

  // Short error text from a JSON error body, capped at 200 characters.
  fun errorMessage(body: String): String = try {
    val o = JsonParser.parseString(body).asJsonObject
    val e = o["error"] ?: o["detail"]
    when {
      e == null -> ""
      // For example, {"error":{"message":"bad key"}} gives "bad key".
      e.isJsonObject -> (e.asJsonObject["message"] ?: e.asJsonObject["status"])?.asString ?: ""
      else -> e.asString
    }.take(200)
  } catch (_: Exception) { "" }
}
