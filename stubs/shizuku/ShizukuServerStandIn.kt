/*
 * STAND-IN, compiled for tests only (a test source root in app/pom.xml; never part of the app).
 *
 * It stands for the Shizuku server (moe.shizuku.privileged.api), the privileged service of a
 * device that the real Shizuku api (dev.rikka.shizuku:api) talks to over its binder interface
 * moe.shizuku.server.IShizukuService. Here it lives in the test process: install() hands the api
 * this binder through Shizuku.onBinderReceived, as ShizukuProvider does on a device; a user
 * service the app binds is created in this process, and the shell commands it runs are answered
 * plainly instead of by a device shell:
 *   settings put NS KEY VALUE / settings get NS KEY / settings delete NS KEY  - a table kept here;
 *   svc wifi enable|disable  - also sets the (Robolectric) device's Wi-Fi state;
 *   anything else            - recorded, exit code 0, no output.
 * Only the server methods the app's calls reach are answered; the rest throw.
 */
package stubs.shizuku

import android.content.ComponentName
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.IBinder
import com.bralavan.screenreader.shizuku.ShellService
import com.privarix.app.shizuku.KeyEventUserService
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections

class ShizukuServerStandIn(private val context: Context) : IShizukuService.Stub() {

    /** "namespace/key" → value, as `settings put` left it. */
    val settings: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap())

    /** Every command line the user services ran, in order. */
    val commands: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Whether the app holds the Shizuku permission; a request grants it when [grantOnRequest]. */
    @Volatile var granted = false
    @Volatile var grantOnRequest = true

    private var application: IShizukuApplication? = null
    private val userServices = HashMap<String, KeyEventUserService>()

    /** Hands the api this server's binder. */
    fun install() = Shizuku.onBinderReceived(this, context.packageName)

    /** Takes the binder away again, as when the server stops. */
    fun uninstall() = Shizuku.onBinderReceived(null, context.packageName)

    /**
     * A fixed version 13, where the real Shizuku server reports its own API version.
     */
    override fun getVersion(): Int = 13

    /**
     * Always the shell uid, where a real server started as root reports 0.
     */
    override fun getUid(): Int = SHELL_UID

    override fun checkSelfPermission(): Boolean = granted

    override fun shouldShowRequestPermissionRationale(): Boolean = false

    /**
     * The answer is given at once from grantOnRequest, where the real server asks the user in a
     * dialog.
     */
    override fun requestPermission(requestCode: Int) {
        granted = grantOnRequest
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted)
        })
    }

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, 13)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, 0)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0")
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    /** Creates the app's user service here (on a device: a shell-uid process) and connects it. */
    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        check(granted) { "Shizuku permission not granted" }
        @Suppress("DEPRECATION")
        val component = options.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!
        // The screen reader's shell service answers the same way.
        if (component.className == ShellService::class.java.name) {
            conn.connected(object : ShellService() { override fun start(cmd: String): Process = answer(cmd) }.asBinder())
            return 0
        }
        // Only these two service classes are made, and only in this process, where the real server
        // starts any user service class the app names in a separate process.
        check(component.className == KeyEventUserService::class.java.name) { "unknown user service $component" }
        val tag = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG) ?: component.className
        val service = synchronized(userServices) {
            userServices.getOrPut(tag) {
                object : KeyEventUserService() {
                    override fun start(command: String): Process = answer(command)
                }
            }
        }
        conn.connected(service.asBinder())
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle): Int {
        val tag = options.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG)
        synchronized(userServices) { userServices.remove(tag)?.stopReading() }
        return 0
    }

    /** Runs one `sh -c` line: pieces joined by `&&` or `;`, each answered plainly. */
    private fun answer(line: String): Process {
        commands += line
        val out = StringBuilder()
        // The line is split before quotes are read, so a ';' or '&&' inside quotes cuts a word
        // apart, which sh keeps whole.
        for (piece in line.split("&&", ";")) {
            val words = words(piece)
            if (words.isEmpty()) continue
            out.append(one(words))
        }
        return Answer(out.toString(), 0)
    }

    private fun one(w: List<String>): String = when {
        w[0] == "settings" && w.size >= 5 && w[1] == "put" -> {
            // Any namespace is stored, where the device's settings command takes only system,
            // secure and global.
            settings["${w[2]}/${w[3]}"] = w.drop(4).joinToString(" "); ""
        }
        w[0] == "settings" && w.size >= 4 && w[1] == "get" -> (settings["${w[2]}/${w[3]}"] ?: "null") + "\n"
        w[0] == "settings" && w.size >= 4 && w[1] == "delete" ->
            if (settings.remove("${w[2]}/${w[3]}") != null) "Deleted 1 rows\n" else "Deleted 0 rows\n"
        w[0] == "svc" && w.size >= 3 && w[1] == "wifi" -> {
            val on = w[2] == "enable"
            settings["global/wifi_on"] = if (on) "1" else "0"
            @Suppress("DEPRECATION")
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = on
            ""
        }
        else -> ""
    }

    /** Splits a shell line into words, honouring single quotes ('it'\''s' is one word). */
    private fun words(s: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inQuote = false
        var any = false
        for (c in s) {
            when {
                c == '\'' -> { inQuote = !inQuote; any = true }
                // A backslash is dropped without escaping the next character, so 'it'\''s' yields
                // its, where sh gives it's.
                c == '\\' && !inQuote -> any = true
                c.isWhitespace() && !inQuote -> { if (any) out += cur.toString(); cur.clear(); any = false }
                else -> { cur.append(c); any = true }
            }
        }
        if (any) out += cur.toString()
        return out
    }

    /** A finished process with [text] on stdout. */
    private class Answer(text: String, private val code: Int) : Process() {
        private val stdout = ByteArrayInputStream(text.toByteArray())
        override fun getOutputStream(): OutputStream = ByteArrayOutputStream()
        override fun getInputStream(): InputStream = stdout
        override fun getErrorStream(): InputStream = ByteArrayInputStream(ByteArray(0))
        override fun waitFor(): Int = code
        override fun exitValue(): Int = code
        override fun destroy() {}
    }

    // ── not reached by the app's calls ────────────────────────────────
    override fun checkPermission(permission: String?): Int = unsupported()
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = unsupported()
    override fun getSELinuxContext(): String = "u:r:shell:s0"
    override fun getSystemProperty(name: String?, defaultValue: String?): String = unsupported()
    override fun setSystemProperty(name: String?, value: String?) = unsupported()
    override fun exit() = unsupported()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = unsupported()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = unsupported()
    override fun isHidden(uid: Int): Boolean = unsupported()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = unsupported()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = unsupported()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not part of the Shizuku stand-in")

    companion object {
        const val SHELL_UID = 2000
    }
}
