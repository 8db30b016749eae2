package com.privarix.app.shortcuts

import android.app.Application
import com.android.apksig.ApkVerifier
import com.privarix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.privarix.app.PrivaRixApp
import kotlinx.coroutines.runBlocking
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class AsAppsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    @get:Rule val tmp = TemporaryFolder()

    /** The As-App template's manifest, linked by aapt as the build links the app's. */
    private fun template(): ByteArray {
        val dir = tmp.newFolder("tmpl")
        File(dir, "AndroidManifest.xml").writeText("""<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="${AsAppBuilder.TEMPLATE_PKG}" android:versionCode="${AsAppBuilder.TEMPLATE_VERSION}" android:versionName="1">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="35" />
    <application android:label="${AsAppBuilder.TEMPLATE_LABEL}" android:hasCode="false" />
</manifest>""")
        val apk = File(dir, "t.apk")
        run("aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path,
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        return apk.readBytes()
    }

    /** A signing key of the kind AsAppKey keeps (RSA 2048, self-signed), made by keytool. */
    private fun key(): AsAppKey.Material {
        val ks = File(tmp.root, "k.p12")
        run("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "a", "-dname", "CN=as-app test",
            "-validity", "30", "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", "secret1", "-keypass", "secret1")
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret1".toCharArray()) } }
        return AsAppKey.Material(store.getKey("a", "secret1".toCharArray()) as PrivateKey, store.getCertificate("a") as X509Certificate)
    }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
    }

    @Test
    fun anAsAppForARuleIsASignedApkThatApksigVerifies() {
        val apk = AsApps.build(ctx, 1295L, "Morning news", template(), key())
        val result = ApkVerifier.Builder(apk).build().verify()
        assertTrue(result.errors.toString(), result.isVerified)
        assertTrue(result.isVerifiedUsingV2Scheme && result.isVerifiedUsingV3Scheme)
        val manifest = ZipFile(apk).use { z -> z.getInputStream(z.getEntry("AndroidManifest.xml")).readBytes() }
        val text = String(manifest, Charsets.UTF_16LE)
        assertTrue(text.contains(AsAppBuilder.PKG_PREFIX + "zz") && text.contains("Morning news"))
        assertEquals(1295L, AsApps.ruleIdFor(ctx, AsAppBuilder.pkgFor(1295L)))
    }

    /**
     * On Robolectric there is neither the template asset nor an AndroidKeyStore provider: enabling
     * reports the failure and records nothing, and no caller is trusted without the key.
     */
    @Test
    fun enableWithoutTemplateOrKeyStoreFailsAndNoCallerIsTrusted() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val msg = AsApps.enable(ctx, 7L, "Torch")
        assertTrue(msg, msg.startsWith(ctx.getString(R.string.asapp_fail)))
        assertEquals(false, AsApps.isOn(ctx, 7L))
        assertEquals(null, AsAppKey.certBytes(ctx))
        assertEquals(false, AsApps.trustedCaller(ctx, AsAppBuilder.pkgFor(7L)))
    }

    /** Saving a rule of gesture type AS_APP asks for its As-App (here: the install permission it lacks). */
    @Test
    fun savingAnAsAppRuleAsksForItsApp() {
        runBlocking { (ctx as PrivaRixApp).ruleRepository.save(gesture = "AS_APP", name = "as app save", actions = emptyList(), conditions = emptyList()) }
        ShadowLooper.idleMainLooper()
        assertEquals(ctx.getString(R.string.asapp_need_install_perm), ShadowToast.getTextOfLatestToast())
    }
}
