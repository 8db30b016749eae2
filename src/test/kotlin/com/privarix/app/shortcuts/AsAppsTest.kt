package com.privarix.app.shortcuts

import android.app.Application
import android.content.Intent
import com.android.apksig.ApkVerifier
import com.privarix.app.R
import com.privarix.app.Screen
import com.privarix.app.awaitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.privarix.app.PrivaRixApp
import kotlinx.coroutines.runBlocking
import stubs.device.AndroidKeyStoreStandIn
import stubs.device.PackageInstallerStandIn
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class AsAppsTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    @get:Rule val tmp = TemporaryFolder()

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
        val apk = AsApps.build(ctx, 1295L, "Morning news", key = key())
        val result = ApkVerifier.Builder(apk).build().verify()
        assertTrue(result.errors.toString(), result.isVerified)
        assertTrue(result.isVerifiedUsingV2Scheme && result.isVerifiedUsingV3Scheme)
        val manifest = ZipFile(apk).use { z -> z.getInputStream(z.getEntry("AndroidManifest.xml")).readBytes() }
        val text = String(manifest, Charsets.UTF_16LE)
        assertTrue(text.contains(AsAppBuilder.PKG_PREFIX + "zz") && text.contains("Morning news"))
        assertEquals(1295L, AsApps.ruleIdFor(ctx, AsAppBuilder.pkgFor(1295L)))
    }

    /**
     * Without an AndroidKeyStore provider (Robolectric has none unless a test registers its
     * stand-in), enabling reports the failure and records nothing, and no caller is trusted without the key.
     */
    @Test
    fun enableWithoutKeyStoreFailsAndNoCallerIsTrusted() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val msg = AsApps.enable(ctx, 7L, "Torch")
        assertTrue(msg, msg.startsWith(ctx.getString(R.string.asapp_fail)))
        assertEquals(false, AsApps.isOn(ctx, 7L))
        assertEquals(null, AsAppKey.certBytes(ctx))
        assertEquals(false, AsApps.trustedCaller(ctx, AsAppBuilder.pkgFor(7L)))
    }

    /**
     * Saving an AS_APP rule builds, signs and installs its As-App, and the install result says so;
     * RunRuleActivity called from that As-App's package runs the rule. A second rule gets its own.
     */
    @Test
    @Config(qualifiers = "w360dp-h8000dp-xhdpi", shadows = [PackageInstallerStandIn::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savingAnAsAppRuleInstallsItsAppWhoseCallRunsTheRule() {
        AndroidKeyStoreStandIn.register()
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val screen = Screen.start(null).click("Home section rules").await("Add rule")
        val rules = listOf("Torch" to "torch ran", "Quiet hours" to "quiet hours on")
        val ids = rules.map { (name, text) ->
            screen.click("Add rule").await("Pick gesture")
                .type("Rule name", name).tap("Volume up 3").tap(ctx.getString(R.string.g_as_app))
                .tap("Add action").tap("Open app").tap("Show toast").type("Toast text", text).tap("Save")
                .tap("Save").await("Rules tools")
            assertTrue(ShadowToast.getTextOfLatestToast(), awaitToast(ctx.getString(R.string.asapp_on_done)))
            ShadowToast.reset()
            runBlocking { (ctx as PrivaRixApp).ruleRepository.getAll() }.single { it.name == name }.id
        }
        // Each As-App is installed under its own package, and each one's call runs its own rule.
        for ((id, rule) in ids.zip(rules)) {
            val pkg = AsAppBuilder.pkgFor(id)
            assertTrue(AsApps.isInstalled(ctx, id) && AsApps.trustedCaller(ctx, pkg))
            val call = Robolectric.buildActivity(RunRuleActivity::class.java, Intent(ctx, RunRuleActivity::class.java).putExtra("rule", "rule:$id"))
            shadowOf(call.get()).setCallingPackage(pkg)
            call.create()
            assertTrue(ShadowToast.getTextOfLatestToast(), awaitToast(rule.second))
        }
        runBlocking { ids.forEach { (ctx as PrivaRixApp).ruleRepository.delete(it) } } // later tests in this sandbox find only their own rules
    }

    @After
    fun down() { AndroidKeyStoreStandIn.unregister() }

    /** Saving a rule of gesture type AS_APP asks for its As-App (here: the install permission it lacks). */
    @Test
    fun savingAnAsAppRuleAsksForItsApp() {
        runBlocking { (ctx as PrivaRixApp).ruleRepository.save(gesture = "AS_APP", name = "as app save", actions = emptyList(), conditions = emptyList()) }
        ShadowLooper.idleMainLooper()
        assertEquals(ctx.getString(R.string.asapp_need_install_perm), ShadowToast.getTextOfLatestToast())
    }
}
