/*
 * Creates, uses and inspects EC P-256 signing keys in the Android keystore. generateKey builds a
 * key spec from its arguments and the instance's auth settings, and deleteKey removes an alias.
 * sign goes through getSignature, so a missing key, an invalidated key and missing user
 * authentication all surface as AttestException codes. getKeyAttestation reads the leaf
 * certificate, decodes its attestation extension with Asn1Parser, and merges that with KeyInfo
 * from getKeyInfo into a KeyMetadata, preferring KeyInfo where both exist. All methods share the
 * one keyStore, and a key must be generated under an alias before sign or getKeyAttestation can
 * find it.
 */
package unnamed

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

class KeyStoreManager {

    /** API 30 altında: true ise doğrulama 30 sn geçerli kalır, false ise her kullanımda istenir. */
    var userAuthTimeoutEnabled: Boolean = false

    /** false ise üretim hatası "secure_lock_screen_required" koduyla bildirilir. */
    var hasSecureLockScreen: Boolean = true

    var strongBoxAvailable: Boolean = true

    /**
     * AndroidKeyStore must be loaded before any lookup; load(null) does this once, with no stream
     * or password, when the manager is built.
     */
    val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** Anahtarı ve sertifika zincirini siler. */
    fun deleteKey(alias: String) {
        // The containsAlias check makes deleting a missing alias a no-op.
        if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    }

    fun generateKey(
        alias: String,
        bindingChallengeHash: ByteArray,
        requestStrongBox: Boolean,
        invalidatedByBiometricEnrollment: Boolean,
        unlockedDeviceRequired: Boolean,
        requireUserAuthentication: Boolean,
        includeAttestationChallenge: Boolean
    ) {
        // Keys are EC on secp256r1, limited to signing and verifying with SHA-256, which matches
        // the SHA256withECDSA signature that getSignature creates.
        val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // The challenge hash is put into the attestation certificate only when
        // includeAttestationChallenge is set.
        if (includeAttestationChallenge) builder.setAttestationChallenge(bindingChallengeHash)
        builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
        // The unlocked-device and StrongBox options are applied only from API 28; below that both
        // arguments are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUnlockedDeviceRequired(unlockedDeviceRequired)
            if (requestStrongBox) builder.setIsStrongBoxBacked(true)
        }
        if (requireUserAuthentication) {
            builder.setUserAuthenticationRequired(true)
            // From API 30 a timeout of 0 means each signature needs fresh authentication; older
            // versions instead get a 30-second window or per-use authentication, depending on
            // userAuthTimeoutEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // AUTH_BIOMETRIC_STRONG | AUTH_DEVICE_CREDENTIAL: biyometri yoksa cihaz
                // PIN / desen / şifresiyle de yetkilendirilebilir.
                builder.setUserAuthenticationParameters(
                    0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
                )
            } else {
                // -1: her kullanımda doğrulama
                builder.setUserAuthenticationValidityDurationSeconds(if (userAuthTimeoutEnabled) 30 else -1)
            }
        }
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        try {
            // initialize and generateKeyPair share one try, so a ProviderException from either one
            // is handled below.
            kpg.initialize(builder.build())
            kpg.generateKeyPair()
        } catch (e: ProviderException) {
            // StrongBoxUnavailableException olduğu gibi iletilir; sınıf adıyla aranır.
            var type: Class<*>? = e.javaClass
            // Walks the exception's class and then its superclasses by name, so the StrongBox
            // exception or any subclass of it is rethrown unwrapped, without the code referring to
            // that class directly.
            while (type != null) {
                if (type.name == "android.security.keystore.StrongBoxUnavailableException") throw e
                type = type.superclass
            }
            // Every other provider failure becomes an AttestException whose code depends only on
            // hasSecureLockScreen, with the provider message appended.
            throw AttestException(
                if (!hasSecureLockScreen) "secure_lock_screen_required" else "attestation_unavailable",
                "Anahtar uretilemedi: " + e.message
            )
        }
    }

    fun getSignature(alias: String): Signature {
        // getKey with a null password gives null for a missing alias, and the safe cast gives null
        // for a non-private key; both cases end in no_key.
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: throw AttestException("no_key", "Imzalama anahtari bulunamadi: " + alias)
        try {
            // initSign is where a permanently invalidated key is reported, and that case is mapped
            // to key_invalidated.
            return Signature.getInstance("SHA256withECDSA").apply {
                initSign(privateKey)
            }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw AttestException(
                "key_invalidated",
                "Cihaza yeni bir biyometri eklendigi icin anahtar gecersiz oldu; yeniden baglama gerekiyor"
            )
        }
    }

    /**
     * UserNotAuthenticatedException is caught here whether it comes from initSign inside
     * getSignature or from update and sign, and it becomes user_auth_required; other
     * AttestExceptions pass through unchanged.
     */
    fun sign(alias: String, data: ByteArray): ByteArray = try {
        getSignature(alias).run {
            update(data)
            sign()
        }
    } catch (e: UserNotAuthenticatedException) {
        throw AttestException(
            "user_auth_required",
            "Bu anahtar her kullanimda kullanici dogrulamasi istiyor; imzalama BiometricPrompt uzerinden yapilmali"
        )
    }

    /**
     * strongBoxRequested is copied into the result unchanged; userAuthBinding is used only as a
     * late fallback for requiredAuth.
     */
    fun getKeyAttestation(
        alias: String,
        strongBoxRequested: Boolean,
        userAuthBinding: Boolean?
    ): KeyMetadata {
        // The leaf certificate must exist and be X.509, or the call fails with no_key; the chain
        // is optional, becomes empty when absent, and drops non-X.509 entries.
        val certificate = keyStore.getCertificate(alias) as? X509Certificate
            ?: throw AttestException("no_key", "Anahtar bulunamadi: " + alias)
        val chain = keyStore.getCertificateChain(alias)?.filterIsInstance<X509Certificate>() ?: emptyList()

        // A missing extension is not an error: it yields details that carry only an explanatory
        // message.
        val attestationExtension = certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")
        val attestation = if (attestationExtension == null) {
            AttestationDetails("attestation uzantisi yok - anahtar yazilimda uretilmis olabilir")
        } else {
            // Any exception while decoding falls to the catch below, so a malformed extension
            // never fails the whole call.
            try {
                // Uzantı bir OCTET STRING; içindeki DER dizisi ayrıca çözülür.
                val keyDescription = Asn1Parser.parse(Asn1Parser.parse(attestationExtension, 0).first.value, 0)
                    .first.children ?: emptyList()
                // Element 1 of the key description holds the security level; 2 and 1 map to
                // strongBox and trustedEnvironment, and any other value, or a missing element,
                // gives software.
                val securityLevel = when (keyDescription.getOrNull(1)?.let { Asn1Parser.parseInteger(it.value) }) {
                    2 -> "strongBox"
                    1 -> "trustedEnvironment"
                    else -> "software"
                }
                // Element 7's children are the authorization list searched below; when it is
                // absent, every field derived from it becomes null or unknown.
                val hardwareEnforced = keyDescription.getOrNull(7)?.children
                // Etiketli öğe tek bir SEQUENCE içine sarılmış olabilir.
                val rootOfTrust = hardwareEnforced?.firstOrNull { it.tag == 704 }?.let { tagged ->
                    val inner = tagged.children?.singleOrNull()
                    // When the tagged item has exactly one constructed child, that child's fields
                    // are used; otherwise the tagged item's own children are read as the
                    // root-of-trust fields.
                    if (inner != null && inner.constructed) inner.children else tagged.children
                }
                // The third root-of-trust field gives the boot state; values outside 0 to 3, or a
                // missing field, give unknown.
                val verifiedBootState = when (rootOfTrust?.getOrNull(2)?.let { Asn1Parser.parseInteger(it.value) }) {
                    0 -> "Verified"
                    1 -> "SelfSigned"
                    2 -> "Unverified"
                    3 -> "Failed"
                    else -> "unknown"
                }
                // The integer is read from the first child when the tag wraps one, else from the
                // tag's own bytes; the application id below is unwrapped the same way.
                val osPatchLevel = hardwareEnforced?.firstOrNull { it.tag == 706 }?.let { tagged ->
                    Asn1Parser.parseInteger(tagged.children?.firstOrNull()?.value ?: tagged.value)
                }
                // Unlike the other fields, the application id is looked up in element 6, and its
                // bytes are decoded by ApplicationIdParser.
                val applicationIdBytes = keyDescription.getOrNull(6)?.children?.firstOrNull { it.tag == 709 }
                    ?.let { tagged -> tagged.children?.firstOrNull()?.value ?: tagged.value }
                val applicationId = applicationIdBytes?.let { ApplicationIdParser.parse(it) }
                // The mere presence of tag 503 means no authentication is required; this stays
                // null, not false, when element 7 is missing.
                val noAuthRequired = hardwareEnforced?.any { it.tag == 503 }
                val userAuthType = hardwareEnforced?.let { Asn1Parser.findLong(504, it) }
                val authTimeout = hardwareEnforced?.let { Asn1Parser.findLong(505, it) }
                // Worked cases: tag 503 present gives none; userAuthType 4294967295 gives
                // biometricOrCredential; otherwise 3 gives biometricOrCredential, 2
                // biometricStrong, 1 deviceCredential, and 0 unknown.
                val authType = if (noAuthRequired == null) {
                    "unknown"
                } else if (noAuthRequired) {
                    "none"
                } else if (userAuthType == null) {
                    "unknown"
                } else if (userAuthType == 4294967295L) {
                    "biometricOrCredential"
                } else {
                    val biometric = (userAuthType and 2L) != 0L
                    val credential = (userAuthType and 1L) != 0L
                    when {
                        biometric && credential -> "biometricOrCredential"
                        biometric -> "biometricStrong"
                        credential -> "deviceCredential"
                        else -> "unknown"
                    }
                }
                // Like noAuthRequired, this is a presence flag and is null only when element 7 is
                // missing.
                val unlockedDeviceRequired = hardwareEnforced?.any { it.tag == 509 }
                // noAuthRequired is passed negated, so null stays null, and the timeout is
                // narrowed to Int.
                AttestationDetails(
                    securityLevel,
                    verifiedBootState,
                    applicationId?.packageName,
                    applicationId?.signatureDigest,
                    osPatchLevel,
                    noAuthRequired?.let { !it },
                    authType,
                    authTimeout?.toInt(),
                    unlockedDeviceRequired,
                    null
                )
            } catch (e: Exception) {
                // Only the parsed details are lost here; the raw chain still goes into the
                // returned metadata.
                AttestationDetails(
                    "uzanti cozulemedi: " + e.javaClass.simpleName +
                        " - ham sertifikalar sunucuya gonderiliyor, dogrulama orada"
                )
            }
        }

        // KeyInfo comes from the keystore itself and may be null; the fields below prefer it and
        // fall back to the attestation values.
        val keyInfo = getKeyInfo(alias)

        // The hash covers the encoded SubjectPublicKeyInfo: 32 digest bytes encode to 44 URL-safe
        // Base64 characters ending in one '=', which is trimmed, leaving 43.
        val publicKeyHash = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP) }
            .trimEnd('=')
        val spki = certificate.publicKey.encoded
        // Uzantı yoksa ama anahtar güvenli donanımdaysa TEE kabul edilir.
        val strength = if (certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") != null ||
            keyInfo == null || !keyInfo.isInsideSecureHardware
        ) {
            // The parsed level is kept when the extension exists, when KeyInfo is missing, or when
            // KeyInfo places the key outside secure hardware.
            attestation.securityLevel
        } else {
            "trustedEnvironment"
        }
        // Certificates keep the keystore's chain order, with the leaf first, as DER bytes.
        val chainDer = ArrayList<ByteArray>(chain.size)
        chain.forEach { chainDer.add(it.encoded) }

        // KeyInfo decides when present; otherwise the attestation's flag is used, then
        // userAuthBinding, then false.
        val requiredAuth = if (keyInfo == null) {
            attestation.userAuthRequired ?: userAuthBinding ?: false
        } else {
            keyInfo.isUserAuthenticationRequired
        }
        // Order matters: a KeyInfo saying no authentication is needed gives none before any type
        // bits are read.
        val methods: String? = when {
            keyInfo != null && !keyInfo.isUserAuthenticationRequired -> "none"
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && keyInfo != null -> {
                val t = keyInfo.userAuthenticationType
                val biom = (t and KeyProperties.AUTH_BIOMETRIC_STRONG) != 0
                val cred = (t and KeyProperties.AUTH_DEVICE_CREDENTIAL) != 0
                when {
                    biom && cred -> "biometricOrCredential"
                    biom -> "biometricStrong"
                    cred -> "deviceCredential"
                    else -> attestation.authType
                }
            }
            // Below API 30 no authentication type is available, so a per-use key (validity 0 or
            // less) is reported as biometricStrong and a timed key as deviceCredential.
            keyInfo != null -> if (keyInfo.userAuthenticationValidityDurationSeconds <= 0) "biometricStrong" else "deviceCredential"
            else -> attestation.authType
        }
        // null = bilinmiyor
        val perSign: Boolean? = if (keyInfo != null) {
            // Example: a pre-API-30 key made with -1 gives true, and one made with a 30-second
            // window gives false.
            keyInfo.isUserAuthenticationRequired && keyInfo.userAuthenticationValidityDurationSeconds <= 0
        } else {
            when (attestation.userAuthRequired) {
                null -> null
                false -> false
                // From the attestation, authentication required with no timeout tag means every
                // signature must be authenticated.
                true -> attestation.authTimeout == null
            }
        }
        // null when KeyInfo is missing or the device is below API 28.
        val keyAuthFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && keyInfo != null) keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware else null

        val invalidatedByBio = keyInfo?.isInvalidatedByBiometricEnrollment

        // unlockedDeviceRequired always comes from the attestation, even when KeyInfo is
        // available.
        return KeyMetadata(
            publicKeyHash,
            spki,
            strength,
            strongBoxRequested,
            chainDer,
            attestation,
            requiredAuth,
            methods,
            perSign,
            keyAuthFlag,
            invalidatedByBio,
            attestation.unlockedDeviceRequired
        )
    }

    /**
     * Converts the key into KeyInfo through a KeyFactory for the key's own algorithm from the
     * AndroidKeyStore provider; a missing alias gives null, and so does any exception.
     */
    fun getKeyInfo(alias: String): KeyInfo? = try {
        (keyStore.getKey(alias, null) as? PrivateKey)?.let {
            val factory = KeyFactory.getInstance(it.algorithm, "AndroidKeyStore")
            factory.getKeySpec(it, KeyInfo::class.java)
        }
    } catch (e: Exception) {
        null
    }
}
