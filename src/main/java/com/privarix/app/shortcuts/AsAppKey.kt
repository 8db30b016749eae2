/*
 * Supplies the signing identity for rule APKs: one 2048-bit RSA key with a self-signed
 * certificate, stored under a fixed alias in AndroidKeyStore. get creates the pair only when the
 * alias is missing, then loads the key and certificate and caches the certificate's Base64
 * encoding in SharedPreferences. certBytes calls get first so that cache is filled, then decodes
 * it, returning null on any failure.
 */
package com.privarix.app.shortcuts

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.security.auth.x500.X500Principal

/** One long-lived RSA signing key + self-signed cert for all As-Apps, kept in
 *  AndroidKeyStore. Generated once and reused afterwards. */
object AsAppKey {
    private const val KS = "AndroidKeyStore"
    private const val ALIAS = "fmd_asapp_v1"
    private const val PREFS = "fmd_asapp_key"

    data class Material(val privateKey: PrivateKey, val cert: X509Certificate)

    fun get(c: Context): Material {
        /**
         * AndroidKeyStore needs load(null) before use.
         */
        val ks = KeyStore.getInstance(KS).apply { load(null) }
        /**
         * Generation runs only while the alias is absent, so later calls reuse the same key and
         * every signed APK carries the same certificate.
         */
        if (!ks.containsAlias(ALIAS)) {
            // notBefore is set 60 s in the past; the 40L keeps the validity arithmetic in Long,
            // because 40 × 365 days is 1,261,440,000,000 ms, beyond Int range.
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KS).apply {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setKeySize(2048)
                        .setCertificateSubject(X500Principal("CN=Future magic Droid Max as-app"))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setCertificateNotBefore(Date(System.currentTimeMillis() - 60_000))
                        .setCertificateNotAfter(Date(System.currentTimeMillis() + 40L * 365 * 24 * 3600 * 1000))
                        .build()
                )
            }.generateKeyPair()
        }
        /**
         * The key is a keystore handle that can sign but cannot be exported as raw bytes.
         */
        val key = ks.getKey(ALIAS, null) as PrivateKey
        val cert = ks.getCertificate(ALIAS) as X509Certificate
        // Cache the encoded cert for certBytes().
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("cert", Base64.encodeToString(cert.encoded, Base64.NO_WRAP)).apply()
        return Material(key, cert)
    }

    fun certBytes(c: Context): ByteArray? {
        return try {
            get(c)
            // get has just stored the certificate, and apply updates the in-memory preferences at
            // once, so this read sees it before the disk write finishes.
            val b64 = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cert", null) ?: return null
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Any failure, including keystore errors raised inside get, yields null.
            null
        }
    }
}
