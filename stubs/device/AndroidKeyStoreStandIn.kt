/*
 * STAND-IN, compiled for tests only (a test source root in app/pom.xml; never part of the app).
 *
 * It stands for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name over
 * a software key store kept in memory (a PKCS12 KeyStore), with the parts the app calls:
 *   KeyStore "AndroidKeyStore"  - load(null), containsAlias, getKey, getCertificate, deleteEntry;
 *   KeyPairGenerator "RSA"      - initialized with a KeyGenParameterSpec, it makes an RSA key pair of
 *                                 the spec's size and keeps it under the spec's alias with a self-signed
 *                                 certificate of the spec's subject, serial number and dates (SHA256withRSA,
 *                                 encoded with BouncyCastle's ASN.1 classes, which Robolectric brings).
 * The keys are not hardware-backed, and the spec's purposes, digests and paddings are not enforced.
 * The tests that need it and the start command register() it, a new, empty store each time.
 */
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "software stand-in for the phone's AndroidKeyStore") {
    init {
        putService(Service(this, "KeyStore", NAME, Store::class.java.name, null, null))
        putService(Service(this, "KeyPairGenerator", "RSA", RsaGenerator::class.java.name, null, null))
    }

    /** The key store's entries, kept in [keys]. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsAlias(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys.getKey(alias, PASS)
        override fun engineGetCertificate(alias: String): Certificate? = keys.getCertificate(alias)
        override fun engineDeleteEntry(alias: String) = keys.deleteEntry(alias)
        /**
         * This call and the ones below throw, where the phone's store answers getCertificateChain,
         * aliases, size and the rest.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = unused()
        override fun engineGetCreationDate(alias: String): Date = unused()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineAliases(): Enumeration<String> = unused()
        override fun engineSize(): Int = unused()
        override fun engineIsKeyEntry(alias: String): Boolean = unused()
        override fun engineIsCertificateEntry(alias: String): Boolean = unused()
        override fun engineGetCertificateAlias(cert: Certificate): String = unused()
        override fun engineStore(stream: OutputStream, password: CharArray?) = unused()
    }

    /** An RSA key pair kept in the store under the alias of the KeyGenParameterSpec it is given. */
    class RsaGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = unused()
        /**
         * Any other parameter class fails here with a ClassCastException, where the phone's
         * generator throws InvalidAlgorithmParameterException.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

        override fun generateKeyPair(): KeyPair {
            // A spec without a key size gives -1 here, passed on as is, where the phone's
            // generator falls back to 2048 bits.
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(spec.keySize) }.generateKeyPair()
            val alg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val name = X500Name.getInstance(spec.certificateSubject.encoded)
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(spec.certificateSerialNumber)); setSignature(alg); setIssuer(name); setSubject(name)
                setStartDate(Time(spec.certificateNotBefore)); setEndDate(Time(spec.certificateNotAfter))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            }.generateTBSCertificate()
            val sig = Signature.getInstance("SHA256withRSA").run { initSign(pair.private); update(tbs.encoded); sign() }
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded.inputStream())
            // The private key kept here is a software key whose getEncoded() gives its bytes,
            // while the phone's store gives null.
            keys.setKeyEntry(spec.keystoreAlias, pair.private, PASS, arrayOf(cert))
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val PASS = "stand-in".toCharArray()
        private var keys: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null) }

        private fun unused(): Nothing = throw UnsupportedOperationException("the app does not call this")

        /** Registers a provider with a new, empty store, in place of any registered before. */
        fun register() {
            // Each register() empties the store, while the phone keeps its keys across processes
            // and restarts.
            keys = KeyStore.getInstance("PKCS12").apply { load(null) }
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        fun unregister() = Security.removeProvider(NAME)
    }
}
