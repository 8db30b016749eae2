/*
 * Routes the app's network calls to a local Python server during tests. start installs the routing
 * first, then launches the server on port 0 and takes the first stdout line as the chosen port.
 * stop kills only the process. The Process object goes into the Properties map directly because it
 * is not a string.
 */
package com.privarix.app

import java.io.File
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Points the app's outside services at the local stand-in (stubs/services/server.py): starts it and
 * installs, once per JVM, a URL handler factory whose http and https handlers send every request for
 * another host to `http://127.0.0.1:PORT/<host><path>?<query>`, keeping method, headers and body.
 * Stopping the stand-in leaves the routing, so calls then fail as the app's network errors.
 *
 * The state lives in the system properties, so each Robolectric sandbox (its own copy of this class)
 * sees the same server and the one factory that the JVM allows.
 */
object OutsideServices {
    /**
     * Property keys for the port as text, the running Process object, and a marker that the
     * factory is installed.
     */
    private const val PORT = "outside.services.port"
    private const val PROCESS = "outside.services.process"
    private const val ROUTED = "outside.services.routed"

    /** The stand-in's port, or -1 when it was never started. */
    val port: Int get() = System.getProperty(PORT)?.toIntOrNull() ?: -1

    /** Starts the stand-in unless it runs, and installs the routing once. */
    @Synchronized
    fun start() {
        route()
        // A live process from an earlier call or another sandbox means there is nothing to start;
        // a dead one is replaced.
        val running = System.getProperties()[PROCESS] as? Process
        if (running != null && running.isAlive) return
        val script = File(System.getProperty("app.root") ?: System.getProperty("user.dir"), "stubs/services/server.py")
        // Port 0 leaves the choice to the script, which must print its port as the first stdout
        // line; stderr goes to the test's own output.
        val p = ProcessBuilder("python3", script.path, "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // readLine blocks until that line arrives; null means the process closed stdout first.
        val first = p.inputStream.bufferedReader().readLine()
            ?: error("stand-in server did not start: ${script.path}")
        System.getProperties()[PROCESS] = p
        System.setProperty(PORT, first.trim())
        System.setProperty("app.ws.route", "127.0.0.1:" + first.trim()) // LiveWs sockets, in plain TCP
        // Kills the server when the JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    }

    /** Stops the stand-in; the routing stays, so requests now meet a closed port. */
    @Synchronized
    fun stop() {
        (System.getProperties()[PROCESS] as? Process)?.let { it.destroy(); it.waitFor() }
        System.getProperties().remove(PROCESS)
    }

    private fun route() {
        // URL.setURLStreamHandlerFactory throws an Error on a second call in the same JVM, so the
        // marker guards it.
        if (System.getProperties()[ROUTED] != null) return
        // Made before the factory is in place, these keep the JDK's own handler, which URLs built
        // against them inherit.
        val direct = URL("http://127.0.0.1/")
        val handler = object : URLStreamHandler() {
            fun local(u: URL): URL =
                if (u.host == "127.0.0.1" || u.host == "localhost") URL(direct, u.toString().replaceFirst(Regex("^https"), "http"))
                else URL(direct, "http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.host.lowercase() + u.file)

            override fun openConnection(u: URL): URLConnection = local(u).openConnection()
            // The proxy argument is passed on to the rewritten URL's connection.
            override fun openConnection(u: URL, p: Proxy): URLConnection = local(u).openConnection(p)
        }
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http" || protocol == "https") handler else null }
        System.getProperties()[ROUTED] = true
    }
}
