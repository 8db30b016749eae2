/*
 * STAND-IN, compiled for tests only (a test source root in app/pom.xml; never part of the app).
 *
 * It stands for the phone's package installer behind a PackageInstaller session. Robolectric's own
 * session drops what is written to it and, on commit, reports no status, which the app reads as a
 * failure. This one, a Robolectric shadow of PackageInstaller.Session that a test names in its
 * @Config(shadows), keeps the APK written to it; on commit it reads the APK's package and version
 * with PackageManager.getPackageArchiveInfo and its signers with apksig's ApkVerifier, installs it in
 * Robolectric's package manager and reports STATUS_SUCCESS to the commit's IntentSender, as the phone
 * does once an install is done; an APK it can't read or verify is reported as STATUS_FAILURE_INVALID.
 */
package stubs.device

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream

@Implements(PackageInstaller.Session::class)
class PackageInstallerStandIn : ShadowPackageInstaller.ShadowSession() {
    private val apk = ByteArrayOutputStream()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = apk

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        // A file of its own per session: the archive parse answers for a path with the APK first read there.
        val file = File.createTempFile("installing", ".apk", app.cacheDir).apply { writeBytes(apk.toByteArray()) }
        val info = app.packageManager.getPackageArchiveInfo(file.path, 0)
        // The platform's own signature check does not run on the JVM (it maps the file into
        // Android's own buffers): apksig verifies the APK and names its signers.
        val signers = ApkVerifier.Builder(file).build().verify().takeIf { it.isVerified }?.signerCertificates
        val ok = info != null && signers != null
        // Any APK that parses and verifies is installed, even over other signers or a higher
        // version, which a phone refuses.
        if (ok) {
            info!!.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers!!.map { c -> Signature(c.encoded) }.toTypedArray()) }
            shadowOf(app.packageManager).installPackage(info)
        }
        // Success is sent at once, where on a phone an ordinary app's commit first reports
        // STATUS_PENDING_USER_ACTION for the user to confirm.
        val status = if (ok) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE_INVALID
        statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info?.packageName), null, null)
    }
}
