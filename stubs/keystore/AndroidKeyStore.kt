// Stand-in for the device's key store hardware: the JCA provider "AndroidKeyStore" with software EC
// P-256 keys (KeyPairGenerator, KeyStore entries with their certificate chain, KeyInfo through
// KeyFactory, SHA256withECDSA) and AES keys (KeyGenerator, KeyInfo through SecretKeyFactory), enforcing
// what a key's spec asks: StrongBox only when the device has it, user-authentication keys only on a
// secure device, the authentication rules for per-use and timed keys, invalidation on biometric
// enrollment. A challenge gets a leaf certificate carrying the key attestation extension
// (1.3.6.1.4.1.11129.2.1.17), built with BouncyCastle from the spec, the app's package and signing
// certificates, and signed by a software attestation CA. The host installs it, as the system does:
// the tests and the start command.
package keystore

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import org.bouncycastle.asn1.ASN1Boolean
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Provider
import java.security.ProviderException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore private constructor(private val context: Context) :
    Provider("AndroidKeyStore", "1.0", "Android key store stand-in") {

    /** A key and what it was made with; [generation] is the biometric enrollment it was made under. */
    private class Entry(
        val spec: KeyGenParameterSpec, val key: Key, val chain: Array<X509Certificate>?, val level: Int, val generation: Int,
    )

    /** The private key handed out for an EC entry: it names the entry and holds no key material. */
    class KeyStoreKey internal constructor(val alias: String) : PrivateKey {
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /**
     * Entries live only in this map, so each install starts empty and nothing outlives the
     * process; the system key store keeps keys across restarts.
     */
    private val stored = ConcurrentHashMap<String, Entry>()
    private val bc = BouncyCastleProvider()
    private val ca: KeyPair by lazy { ecPair(ECGenParameterSpec("secp256r1")) }
    private val caCertificate: X509Certificate by lazy { certificate(ca.public, X500Name(CA_NAME), ca.private, null) }
    @Volatile private var lastAuthentication = -1L
    @Volatile private var enrollment = 0

    /** The StrongBox chip answers; it is there only when the device also declares the feature. */
    @Volatile var strongBox = true
    @Volatile var attestationSupported = true
    /** Keys live in the TEE (or StrongBox); false makes every key a software key. */
    @Volatile var secureHardware = true

    /**
     * Only EC key pairs, AES keys and SHA256withECDSA signing are served; the system provider also
     * serves RSA, HMAC, ciphers and key agreement.
     */
    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "EC") { PairGenerator() }
        service("KeyGenerator", "AES") { AesGenerator() }
        service("KeyFactory", "EC") { InfoFactory() }
        service("SecretKeyFactory", "AES") { SecretInfoFactory() }
        service("Signature", "SHA256withECDSA") { Signer() }
    }

    /** The user confirmed the device credential or a biometric: timed keys open for their window. */
    fun userAuthenticated() {
        lastAuthentication = SystemClock.elapsedRealtime()
    }

    /** The prompt unlocked this signing operation of a per-use key. */
    fun authorize(signature: Signature) {
        (signature.getParameter(OPERATION) as Signer).authorized = true
    }

    /** A new biometric was enrolled: keys bound to enrollment become invalid. */
    fun biometricEnrolled() {
        enrollment++
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, "keystore.AndroidKeyStore.$type", null, null) {
            override fun newInstance(constructorParameter: Any?) = make()
            override fun supportsParameter(parameter: Any?) = type != "Signature" || parameter is KeyStoreKey
        })

    private fun deviceSecure() = context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure

    private fun level(spec: KeyGenParameterSpec): Int {
        if (spec.isStrongBoxBacked) {
            if (!strongBox || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                throw StrongBoxUnavailableException("No StrongBox available")
            }
            return KeyProperties.SECURITY_LEVEL_STRONGBOX
        }
        return if (secureHardware) KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
        else KeyProperties.SECURITY_LEVEL_SOFTWARE
    }

    private fun boundToEnrollment(spec: KeyGenParameterSpec) = spec.isUserAuthenticationRequired &&
        spec.isInvalidatedByBiometricEnrollment && spec.userAuthenticationType and KeyProperties.AUTH_BIOMETRIC_STRONG != 0

    private fun entry(key: Key?) = (key as? KeyStoreKey)?.let { stored[it.alias] }
        ?: throw InvalidKeyException("Not a key of this key store")

    private fun ecPair(params: AlgorithmParameterSpec): KeyPair =
        KeyPairGenerator.getInstance("EC", bc).apply { initialize(params) }.generateKeyPair()

    /** Signed by [signer]: self-signed without an [extension], else by the attestation CA. */
    private fun certificate(
        key: PublicKey, subject: X500Name, signer: PrivateKey, spec: KeyGenParameterSpec?, extension: ASN1Encodable? = null,
    ): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            if (extension == null) subject else X500Name(CA_NAME), spec?.certificateSerialNumber ?: BigInteger.ONE,
            spec?.certificateNotBefore ?: Date(0), spec?.certificateNotAfter ?: Date(2461449600000L), subject, key,
        )
        if (extension != null) builder.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, extension)
        val holder = builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(signer))
        return JcaX509CertificateConverter().setProvider(bc).getCertificate(holder)
    }

    /** The KeyDescription of the attestation extension. */
    private fun keyDescription(spec: KeyGenParameterSpec, level: Int): ASN1Encodable {
        fun tag(number: Int, value: ASN1Encodable) = DERTaggedObject(true, number, value)
        // Only the authentication, unlock, root-of-trust, patch-level, creation-time and
        // application entries are written; a device's lists also carry the key's purposes,
        // algorithm, size, digests, curve, origin and OS version.
        val enforced = ArrayList<ASN1Encodable>()
        if (!spec.isUserAuthenticationRequired) {
            enforced += tag(503, DERNull.INSTANCE)
        } else {
            enforced += tag(504, ASN1Integer(spec.userAuthenticationType.toLong()))
            val timeout = spec.userAuthenticationValidityDurationSeconds
            if (timeout > 0) enforced += tag(505, ASN1Integer(timeout.toLong()))
        }
        if (spec.isUnlockedDeviceRequired) enforced += tag(509, DERNull.INSTANCE)
        // root of trust: a verified boot key, a locked bootloader, state Verified, the boot hash
        enforced += tag(704, DERSequence(arrayOf(
            DEROctetString(ByteArray(32)), ASN1Boolean.TRUE, ASN1Enumerated(0), DEROctetString(ByteArray(32)),
        )))
        Build.VERSION.SECURITY_PATCH.replace("-", "").take(6).toIntOrNull()
            ?.let { enforced += tag(706, ASN1Integer(it.toLong())) }
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val digests = info.signingInfo?.apkContentsSigners.orEmpty()
            .map { DEROctetString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
        val applicationId = DERSequence(arrayOf(
            DERSet(DERSequence(arrayOf(
                DEROctetString(context.packageName.toByteArray()), ASN1Integer(info.longVersionCode),
            ))),
            DERSet(digests.toTypedArray<ASN1Encodable>()),
        ))
        val software = mutableListOf<ASN1Encodable>(
            tag(701, ASN1Integer(System.currentTimeMillis())), tag(709, DEROctetString(applicationId)),
        )
        if (level == KeyProperties.SECURITY_LEVEL_SOFTWARE) software.addAll(0, enforced)
        val hardware = if (level == KeyProperties.SECURITY_LEVEL_SOFTWARE) emptyList() else enforced
        return DERSequence(arrayOf(
            ASN1Integer(300), ASN1Enumerated(level), ASN1Integer(300), ASN1Enumerated(level),
            DEROctetString(spec.attestationChallenge), DEROctetString(ByteArray(0)),
            DERSequence(software.toTypedArray()), DERSequence(hardware.toTypedArray()),
        ))
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "AndroidKeyStore loads no stream" }
        }
        /**
         * An AES entry comes back as the generated SecretKeySpec, bytes and all, where the system
         * key store hands out a key whose getEncoded gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            stored[alias]?.let { if (it.key is SecretKey) it.key else KeyStoreKey(alias) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            stored[alias]?.chain?.let { arrayOf(*it) }
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.chain?.first()
        /**
         * Always null here; the system key store reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keys cannot be set here, while the system key store imports keys, as setEntry with a
         * KeyProtection does.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException(MADE_BY_GENERATORS)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException(MADE_BY_GENERATORS)
        /**
         * Trusted-certificate entries are refused too, so isCertificateEntry is always false and
         * no alias is found for a certificate; the system key store keeps such entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException(MADE_BY_GENERATORS)
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class PairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException(NEEDS_SPEC)
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException(NEEDS_SPEC)
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            val level = level(spec)
            if (spec.isUserAuthenticationRequired) {
                check(deviceSecure()) { "Secure lock screen must be enabled to create keys requiring user authentication" }
                val biometricOnly = spec.userAuthenticationType and KeyProperties.AUTH_DEVICE_CREDENTIAL == 0
                val strongBiometric = context.getSystemService(BiometricManager::class.java)
                    ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
                check(!biometricOnly || spec.userAuthenticationValidityDurationSeconds > 0 || strongBiometric) {
                    "At least one biometric must be enrolled to create keys requiring user authentication for every use"
                }
            }
            val challenge = spec.attestationChallenge
            if (challenge != null && !attestationSupported) {
                throw ProviderException("Failed to generate attestation certificate chain")
            }
            // A key size in the spec is not read, so every spec without curve parameters gets
            // P-256; the system generator picks the curve from the size, as P-384 for 384.
            val pair = ecPair(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            val subject = X500Name(spec.certificateSubject.name)
            val chain = if (challenge == null) {
                arrayOf(certificate(pair.public, subject, pair.private, spec))
            } else {
                // The chain is the leaf and this store's own CA, unlike a device's, which runs
                // through intermediate certificates to the platform's attestation root.
                arrayOf(certificate(pair.public, subject, ca.private, spec, keyDescription(spec, level)), caCertificate)
            }
            stored[spec.keystoreAlias] = Entry(spec, pair.private, chain, level, enrollment)
            return KeyPair(chain[0].publicKey, KeyStoreKey(spec.keystoreAlias))
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException(NEEDS_SPEC)
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException(NEEDS_SPEC)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException(NEEDS_SPEC)
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("Not initialized")
            // AES generation skips the lock-screen and biometric checks the EC path makes; the
            // system generator also refuses user-authentication AES keys without a secure lock
            // screen.
            val level = level(spec)
            val bytes = ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8).also { SecureRandom().nextBytes(it) }
            val key = SecretKeySpec(bytes, "AES")
            stored[spec.keystoreAlias] = Entry(spec, key, null, level, enrollment)
            return key
        }
    }

    /** The KeyInfo of a key of this store, as [keySpec] asks. */
    private fun <T : KeySpec> keyInfo(key: Key, keySpec: Class<T>): T {
        if (!keySpec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("Only KeyInfo")
        val e = stored.values.firstOrNull { it.key === key }
            ?: try { entry(key) } catch (x: InvalidKeyException) { throw InvalidKeySpecException(x) }
        val s = e.spec
        val auth = s.isUserAuthenticationRequired
        val hardware = e.level != KeyProperties.SECURITY_LEVEL_SOFTWARE
        // Every key reports a size of 256, so a 128-bit AES key reads 256 here; the system reports
        // the key's real size.
        return keySpec.cast(KeyInfo(
            s.keystoreAlias, hardware, KeyProperties.ORIGIN_GENERATED, 256,
            s.keyValidityStart, s.keyValidityForOriginationEnd, s.keyValidityForConsumptionEnd, s.purposes,
            s.encryptionPaddings, s.signaturePaddings, if (s.isDigestsSpecified) s.digests else arrayOf(), s.blockModes,
            auth, s.userAuthenticationValidityDurationSeconds, if (auth) s.userAuthenticationType else 0, auth && hardware,
            s.isUserAuthenticationValidWhileOnBody, s.isUnlockedDeviceRequired, s.isUserPresenceRequired,
            boundToEnrollment(s), s.isUserConfirmationRequired, e.level, -1,
        ))
    }

    /** KeyInfo of an AES key. */
    private inner class SecretInfoFactory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec =
            keyInfo(key, keySpec.asSubclass(KeySpec::class.java))
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw InvalidKeySpecException(MADE_BY_GENERATORS)
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw InvalidKeyException(MADE_BY_GENERATORS)
    }

    private inner class InfoFactory : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T = keyInfo(key, keySpec)
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException(MADE_BY_GENERATORS)
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException(MADE_BY_GENERATORS)
        override fun engineTranslateKey(key: Key?): Key = throw InvalidKeyException(MADE_BY_GENERATORS)
    }

    private inner class Signer : SignatureSpi() {
        private lateinit var spec: KeyGenParameterSpec
        private val inner = Signature.getInstance("SHA256withECDSA", bc)
        @Volatile var authorized = false

        override fun engineInitSign(privateKey: PrivateKey?) {
            val e = entry(privateKey)
            spec = e.spec
            val auth = spec.isUserAuthenticationRequired
            // Only a new enrollment invalidates keys here; on a device, turning off the secure
            // lock screen also permanently invalidates keys that need user authentication.
            if (boundToEnrollment(spec) && e.generation != enrollment) throw KeyPermanentlyInvalidatedException()
            val window = spec.userAuthenticationValidityDurationSeconds * 1000L
            val since = SystemClock.elapsedRealtime() - lastAuthentication
            if (auth && window > 0 && (lastAuthentication < 0 || since > window)) {
                throw UserNotAuthenticatedException("User not authenticated")
            }
            if (spec.isUnlockedDeviceRequired && context.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked) {
                throw UserNotAuthenticatedException("Device is locked")
            }
            inner.initSign(e.key as PrivateKey)
            authorized = false
        }
        override fun engineInitVerify(publicKey: PublicKey?) = throw InvalidKeyException("Verify with the public key")
        override fun engineUpdate(b: Byte) = inner.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = inner.update(b, off, len)
        override fun engineSign(): ByteArray {
            if (spec.isUserAuthenticationRequired && spec.userAuthenticationValidityDurationSeconds <= 0 && !authorized) {
                throw UserNotAuthenticatedException("Key user not authenticated")
            }
            return inner.sign()
        }
        override fun engineVerify(sigBytes: ByteArray?) = throw SignatureException("Verify with the public key")
        @Deprecated("JCA")
        override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("JCA")
        override fun engineGetParameter(param: String?): Any? = if (param == OPERATION) this else null
    }

    companion object {
        private const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"
        private const val CA_NAME = "CN=Android Keystore Stand-in Attestation CA"
        private const val OPERATION = "operationHandle"
        private const val NEEDS_SPEC = "A KeyGenParameterSpec is required"
        private const val MADE_BY_GENERATORS = "Keys are made by the key store's generators"

        /** The key store the host installed last. */
        @Volatile var current: AndroidKeyStore? = null
            private set

        /** Installs a new, empty key store for the device that [context] runs on. */
        @JvmStatic
        fun install(context: Context): AndroidKeyStore {
            Security.removeProvider("AndroidKeyStore")
            return AndroidKeyStore(context.applicationContext).also {
                Security.insertProviderAt(it, 1)
                current = it
            }
        }
    }
}
