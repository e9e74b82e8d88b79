/*
 * Exposes a Flutter method channel for Android Keystore signing keys. Through it, callers can
 * create, inspect, delete and sign with these keys, wrap data with AES-GCM keys tied to a device
 * key, and request Play Integrity tokens. Each call is queued on one background thread and
 * dispatched by name in handle. Its value or error code is then posted back to the main looper.
 * Aliases may be redirected by resolveAlias to a remembered credential-bound variant in the
 * attest_aliases preferences, which the wrap methods also read. Prompt-driven paths depend on an
 * attached AuthActivity.
 */
package unnamed

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.InvalidAlgorithmParameterException
import java.security.ProviderException
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Flutter plugin for hardware-backed device keys: Android key attestation,
 * optional StrongBox, user-authentication-bound signing, template wrapping
 * and Play Integrity tokens.
 */
class AttestPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Every MethodChannel.Result callback goes through this main-looper handler, because Flutter
     * requires results on the platform thread.
     */
    internal val uiHandler = Handler(Looper.getMainLooper())

    private val keyStore = KeyStoreManager()
    private val wrapKeys = WrapKeyProvider()
    /**
     * A single worker runs calls strictly one at a time, in arrival order. A sign call waiting up
     * to 60 seconds on a prompt therefore holds back every later call.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Null while no activity is attached, or when the host activity is not an AuthActivity. Prompt
     * paths then receive null.
     */
    private var activity: AuthActivity? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        // The Dart side must open a channel with exactly this name to reach handle.
        channel = MethodChannel(binding.binaryMessenger, "ai.yoklama/attest")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // shutdown lets already queued calls finish but accepts no new work.
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The as? cast leaves activity null for any other activity type instead of throwing.
        activity = binding.activity as? AuthActivity
        // Re-registered on every attach, including reattachment after a configuration change.
        binding.addActivityResultListener(BiometricAuthManager)
    }
    /**
     * Cleared so the activity instance being torn down is not used;
     * onReattachedToActivityForConfigChanges restores it.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
    override fun onDetachedFromActivity() { activity = null }

    // Calls run off the main thread; results are delivered back on it.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Blocking work (keystore calls, Tasks.await, the prompt latch) must stay off the main
        // thread. Tasks.await throws if called on it.
        executor.execute {
            try {
                val value = handle(call)
                uiHandler.post { result.success(value) }
            } catch (e: AttestException) {
                // An AttestException keeps its own code, so Dart can branch on values such as
                // user_auth_canceled.
                uiHandler.post { result.error(e.code, e.message, null) }
            } catch (e: Exception) {
                // Everything else becomes internal_error with the exception message. This covers a
                // missing required argument hitting !!, a failed require or check, and a GCM tag
                // mismatch.
                uiHandler.post { result.error("internal_error", e.message, null) }
            }
        }
    }

    internal fun handle(call: MethodCall): Any? {
        val method = call.method
        when (method) {
            "attestationChain" -> {
                // The metadata supplies the chain and parsed record, but the extension is also
                // checked directly on the certificate stored at the alias.
                val metadata = keyStore.getKeyAttestation(resolveAlias(call), false, null)
                val record = metadata.attestation
                val alias = resolveAlias(call)
                val certificate = keyStore.keyStore.getCertificate(alias)
                // Android key attestation extension
                val extension = (certificate as? X509Certificate)?.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")
                // Without the attestation extension the call fails rather than returning a chain
                // that carries no attestation data.
                if (extension == null) {
                    throw AttestException("attestation_unavailable", "Cihaz tasdik sertifikasi saglayamiyor")
                }
                // challenge is always an empty list; the other values come straight from the
                // attestation record.
                return mapOf(
                    "certificatesDer" to metadata.certificatesDer,
                    "challenge" to emptyList<Any>(),
                    "securityLevel" to record.securityLevel,
                    "verifiedBootState" to record.verifiedBootState,
                    "packageName" to record.packageName,
                    "signingCertSha256" to record.signingCertSha256,
                    "osPatchLevel" to record.osPatchLevel,
                    "userAuthRequired" to record.userAuthRequired,
                    "userAuthType" to record.authType,
                    "authTimeoutSeconds" to record.authTimeout,
                )
            }
            "prepareUserAuthentication" -> {
                val alias = resolveAlias(call)
                // authenticate runs only when requiresPrompt holds; its outcome is not returned,
                // and the call yields null either way.
                if (requiresPrompt(alias, keyStore.getKeyAttestation(alias, false, null))) {
                    BiometricAuthManager.authenticate(
                        activity,
                        "Yoklama kimlik doğrulaması",
                        "Karekodu okutmadan önce telefon kilidinizi doğrulayın"
                    )
                }
                return null
            }
            "userAuthCapability" -> {
                // activity may be null here; capabilities receives it as is.
                return BiometricAuthManager.capabilities(activity)
            }
            "currentKey" -> {
                val alias = resolveAlias(call)
                // A missing alias returns null instead of an error, so callers can tell "no key
                // yet" from a failure.
                if (!keyStore.keyStore.containsAlias(alias)) {
                    return null
                }
                return keyInfoToMap(keyStore.getKeyAttestation(alias, false, null))
            }
            "deleteKey" -> {
                keyStore.deleteKey(resolveAlias(call))
                return null
            }
            "sign" -> {
                val alias = resolveAlias(call)
                // payload is required; without it the !! throws and the call ends as
                // internal_error.
                val message = call.argument<ByteArray>("payload")!!
                val promptTitle = call.argument<String>("promptTitle") ?: "Yoklama imzası"
                val promptSubtitle = call.argument<String>("promptSubtitle")
                    ?: "Yoklamanızı imzalamak için kimliğinizi doğrulayın"

                val metadata = keyStore.getKeyAttestation(alias, false, null)
                if (requiresPrompt(alias, metadata)) {
                    BiometricAuthManager.authenticate(activity, promptTitle, promptSubtitle)
                    // After authenticate returns, the key is used through keyStore.sign with no
                    // CryptoObject. This path therefore relies on the authentication it just
                    // performed.
                    return keyStore.sign(alias, message)
                }

                // Keys without user auth are signed directly; only a
                // `user_auth_required` failure falls back to the prompt.
                if (!metadata.userAuthRequired) {
                    return try {
                        keyStore.sign(alias, message)
                    } catch (e: AttestException) {
                        if (e.code != "user_auth_required") throw e
                        signWithPrompt(alias, promptTitle, promptSubtitle, message)
                    }
                }
                // Reaching here means the key requires user auth and userAuthPerUse is true or
                // null. signWithPrompt then unlocks a Signature through a CryptoObject.
                return signWithPrompt(alias, promptTitle, promptSubtitle, message)
            }
            "integrityToken" -> {
                // Reading as Number then toLong accepts both Int and Long from the channel codec.
                val projectNumber = call.argument<Number>("projectNumber")?.toLong()
                val requestHash = call.argument<String>("requestHash")!!
                // A missing or zero project number fails before any Play Integrity call is made.
                if (projectNumber == null || projectNumber == 0L) {
                    throw AttestException(
                        "integrity_not_configured",
                        "Play Integrity proje numarasi tanimli degil. Derlerken verin:\n  flutter build apk --dart-define=ATTEST_PLAY_INTEGRITY_PROJECT=<numara>\nBkz. packages/attest/README.md"
                    )
                }
                val manager = IntegrityManagerFactory.create(context)
                val request = IntegrityTokenRequest.builder()
                    .setCloudProjectNumber(projectNumber)
                    .setNonce(requestHash)
                    .build()
                val token: String = try {
                    // Blocks the worker for at most 20 seconds. Timeout, interruption and API
                    // errors all map to integrity_request_failed, carrying the cause's message.
                    Tasks.await(manager.requestIntegrityToken(request), 20L, TimeUnit.SECONDS).token()
                } catch (e: Exception) {
                    throw AttestException(
                        "integrity_request_failed",
                        "Play Integrity belirteci alinamadi: ${e.message}"
                    )
                }
                return mapOf("token" to token, "provider" to PROVIDER_PLAY_INTEGRITY)
            }
            "createKey" -> {
                // These three keyStore properties are assigned on every createKey before any
                // generateKey call, so values from an earlier call never carry over.
                keyStore.hasSecureLockScreen = isDeviceSecure()
                val sdk = Build.VERSION.SDK_INT
                // True only on API 28+ when the StrongBox feature is present; this same flag
                // decides whether the StrongBox branch below runs.
                keyStore.strongBoxAvailable = sdk >= Build.VERSION_CODES.P &&
                    context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
                // Example: an alias ending in .credential.v1 gives true. A plain alias on API 29
                // with a secure lock screen and no strong biometrics also gives true. The same
                // device on API 30 gives false.
                keyStore.userAuthTimeoutEnabled = if (!resolveAlias(call).endsWith(".credential.v1")) {
                    val deviceSecure = isDeviceSecure()
                    val biometricStrong =
                        BiometricAuthManager.capabilities(activity)["biometricStrong"] == true
                    sdk in Build.VERSION_CODES.P..Build.VERSION_CODES.Q && deviceSecure && !biometricStrong
                } else {
                    true
                }

                val alias = resolveAlias(call)
                val nonce = call.argument<ByteArray>("challenge")!!
                // Defaults when arguments are absent: StrongBox optional; enrollment invalidation,
                // unlocked device and user auth all requested.
                val requireStrongBox = call.argument<Boolean>("requireStrongBox") ?: false
                val invalidateOnBiometricEnrollment =
                    call.argument<Boolean>("invalidateOnBiometricEnrollment") ?: true
                val unlockedDeviceRequired = call.argument<Boolean>("unlockedDeviceRequired") ?: true
                val userAuthenticationRequired = call.argument<Boolean>("userAuthenticationRequired") ?: true

                // The old key is removed first, so it is gone even if every generation attempt
                // below fails.
                keyStore.deleteKey(alias)

                var metadata: KeyMetadata? = null
                // StrongBox is tried first; if it is unavailable and not required,
                // the key is generated in the TEE instead.
                if (sdk >= Build.VERSION_CODES.P && keyStore.strongBoxAvailable) {
                    var strongBoxFailure: ProviderException? = null
                    try {
                        var userAuthBinding = false
                        var allocated = false
                        // A user-auth-bound key is attempted first. If key parameters are
                        // rejected, the partial entry is deleted and the unbound attempt runs.
                        if (userAuthenticationRequired) {
                            try {
                                keyStore.generateKey(
                                    alias, nonce, true,
                                    invalidateOnBiometricEnrollment, unlockedDeviceRequired,
                                    true, true,
                                )
                                userAuthBinding = true
                                allocated = true
                            } catch (e: InvalidAlgorithmParameterException) {
                                keyStore.deleteKey(alias)
                            } catch (e: IllegalStateException) {
                                keyStore.deleteKey(alias)
                            }
                        }
                        // Runs when binding was not requested or was rejected; the third flag
                        // stays true, as in the bound attempt.
                        if (!allocated) {
                            keyStore.generateKey(
                                alias, nonce, true,
                                invalidateOnBiometricEnrollment, unlockedDeviceRequired,
                                false, true,
                            )
                            userAuthBinding = false
                        }
                        metadata = keyStore.getKeyAttestation(alias, true, userAuthBinding)
                    } catch (e: ProviderException) {
                        // A ProviderException from generation or attestation lands here. An
                        // AttestException is not caught and ends the call directly.
                        strongBoxFailure = e
                    }
                    strongBoxFailure?.let { ex ->
                        val unavailable = generateSequence(ex.javaClass as Class<*>?) { it.superclass }
                            .any { it.name == "android.security.keystore.StrongBoxUnavailableException" }
                        // When StrongBox is unavailable but not required, metadata stays null and
                        // the TEE path below runs. Any other provider failure is rethrown and
                        // reaches Dart as internal_error.
                        if (unavailable && requireStrongBox) {
                            throw AttestException(
                                "strongbox_unavailable",
                                "Bu cihazda StrongBox yok. requireStrongBox=false ile TEE'ye dusulebilir; TEE Android 8+ cihazlarda neredeyse evrenseldir."
                            )
                        }
                        if (!unavailable) throw ex
                    }
                } else if (requireStrongBox) {
                    // Reached when requireStrongBox is set but the SDK is below 28 or the
                    // StrongBox feature flag is absent.
                    throw AttestException(
                        "strongbox_unsupported",
                        "StrongBox Android 9+ gerektirir, cihaz: $sdk"
                    )
                }

                // metadata is non-null only when the StrongBox branch produced a key; otherwise
                // the TEE attempts run with the third flag false.
                return keyInfoToMap(metadata ?: run {
                    // Starts true, so a successful bound attempt needs no further assignment.
                    var userAuthBinding = true
                    var userAuthFailure: AttestException? = null
                    var done = false
                    if (userAuthenticationRequired) {
                        try {
                            try {
                                keyStore.generateKey(
                                    alias, nonce, false,
                                    invalidateOnBiometricEnrollment, unlockedDeviceRequired,
                                    true, true,
                                )
                                done = true
                            } catch (e: InvalidAlgorithmParameterException) {
                                keyStore.deleteKey(alias)
                            } catch (e: IllegalStateException) {
                                keyStore.deleteKey(alias)
                            }
                        } catch (e: AttestException) {
                            // An AttestException from the bound attempt is recorded, which also
                            // skips the unbound attempt below.
                            userAuthFailure = e
                        }
                    }
                    // The unbound attempt runs only if binding was not requested, or was rejected
                    // with a parameter or state exception.
                    if (!done && userAuthFailure == null) {
                        try {
                            keyStore.generateKey(
                                alias, nonce, false,
                                invalidateOnBiometricEnrollment, unlockedDeviceRequired,
                                false, true,
                            )
                            userAuthBinding = false
                            done = true
                        } catch (e: AttestException) {
                            userAuthFailure = e
                        }
                    }
                    if (!done) {
                        // done is false only when an AttestException was recorded; other
                        // exceptions have already left the method, so !! holds here.
                        val ex = userAuthFailure!!
                        // Only attestation_unavailable continues; every other failure code is
                        // rethrown unchanged.
                        if (requireStrongBox || ex.code != "attestation_unavailable") {
                            throw ex
                        }
                        // Without attestation support the key must still live in secure hardware.
                        keyStore.deleteKey(alias)
                        var generated = false
                        if (userAuthenticationRequired) {
                            try {
                                // The same bound-then-unbound order is repeated with the last flag
                                // false.
                                keyStore.generateKey(
                                    alias, nonce, false,
                                    invalidateOnBiometricEnrollment, unlockedDeviceRequired,
                                    true, false,
                                )
                                userAuthBinding = true
                                generated = true
                            } catch (e: InvalidAlgorithmParameterException) {
                                keyStore.deleteKey(alias)
                            } catch (e: IllegalStateException) {
                                keyStore.deleteKey(alias)
                            }
                        }
                        if (!generated) {
                            keyStore.generateKey(
                                alias, nonce, false,
                                invalidateOnBiometricEnrollment, unlockedDeviceRequired,
                                false, false,
                            )
                            userAuthBinding = false
                        }
                        val keyInfo = keyStore.getKeyInfo(alias)
                        // Missing key info, or a key outside secure hardware, is deleted before
                        // failing, so no software-only key is left under the alias.
                        if (keyInfo == null || !keyInfo.isInsideSecureHardware) {
                            keyStore.deleteKey(alias)
                            throw AttestException(
                                "hardware_unavailable",
                                "Donanim destekli anahtar uretilemedi"
                            )
                        }
                    }
                    // Reads metadata with the non-StrongBox flag and the binding that actually
                    // succeeded.
                    keyStore.getKeyAttestation(alias, false, userAuthBinding)
                })
            }
            "wrapData", "unwrapData", "deleteTemplateKey" -> {
                val label = call.argument<String>("keyAlias") ?: "ai.yoklama.device_key"
                // Uses the label-to-alias mapping that resolveAlias writes, without its SDK or
                // biometric checks. A remembered credential alias is used if present; otherwise
                // the label itself.
                val alias = context.getSharedPreferences("attest_aliases", Context.MODE_PRIVATE)
                    .getString(label, label)!!
                // The wrapping key and the AAD both depend on this keyId, so wrapped data is tied
                // to the current device key.
                val keyId = keyStore.getKeyAttestation(alias, false, null).keyId
                val templateLabel = call.argument<String>("label")!!
                if (method == "wrapData") {
                    val data = call.argument<ByteArray>("data")!!
                    // Output: version byte 0x01, 12-byte IV, GCM ciphertext with tag.
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, wrapKeys.wrappingKey(templateLabel, keyId, true))
                    // Example: label "face" with keyId "abc" gives AAD "face:abc". Unwrapping with
                    // a different label or device key then fails the tag check.
                    cipher.updateAAD("$templateLabel:$keyId".toByteArray(Charsets.UTF_8))
                    // The unwrap path reads the IV at fixed offsets 1 to 12, so any other IV
                    // length is refused here.
                    check(cipher.iv.size == 12)
                    // Example: 100 bytes of data give 1 + 12 + 100 + 16 = 129 bytes.
                    return byteArrayOf(1) + cipher.iv + cipher.doFinal(data)
                }
                if (method == "unwrapData") {
                    val data = call.argument<ByteArray>("data")!!
                    // 29 bytes is the smallest valid blob: 1 version byte + 12 IV + 16 tag, which
                    // is what wrapping empty data produces. A failed require ends as
                    // internal_error.
                    require(data.size >= 29 && data[0] == 1.toByte()) { "Gecersiz sablon bicimi" }
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // The 128-bit tag length matches the 16-byte tag that wrapData's doFinal
                    // appends.
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        wrapKeys.wrappingKey(templateLabel, keyId, false),
                        GCMParameterSpec(128, data.copyOfRange(1, 13)),
                    )
                    cipher.updateAAD("$templateLabel:$keyId".toByteArray(Charsets.UTF_8))
                    // Altered bytes, a different label, or a different device key make doFinal
                    // throw on the tag check.
                    return cipher.doFinal(data.copyOfRange(13, data.size))
                }
                // Removes the wrap key entry for this label and keyId from wrapKeys' keystore.
                wrapKeys.keyStore.deleteEntry(WrapKeyProvider.aliasFor(templateLabel, keyId))
                return null
            }
            else -> throw AttestException("not_implemented", "bilinmeyen metot: $method")
        }
    }

    // On API 28–29 devices with a secure lock screen but no strong biometrics,
    // a separate credential-bound alias is used and remembered.
    private fun resolveAlias(call: MethodCall): String {
        // keyAlias is required; without it the !! throws and the call ends as internal_error.
        val label = call.argument<String>("keyAlias")!!
        // An absent argument counts as true. Only an explicit false skips the preferences and
        // returns the label directly.
        if (call.argument<Boolean>("userAuthenticationRequired") != false) {
            val prefs = context.getSharedPreferences("attest_aliases", Context.MODE_PRIVATE)
            // A stored mapping wins regardless of current device state; enrolling strong
            // biometrics later does not change it.
            prefs.getString(label, null)?.let { return it }
            val biometricStrong = BiometricAuthManager.capabilities(activity)["biometricStrong"] == true
            val sdk = Build.VERSION.SDK_INT
            val deviceSecure = isDeviceSecure()
            // Example: label "k" on API 29 with a PIN and no strong biometrics becomes
            // "k.credential.v1" and is stored.
            if (sdk in Build.VERSION_CODES.P..Build.VERSION_CODES.Q && deviceSecure && !biometricStrong) {
                val fallback = "$label.credential.v1"
                // commit writes synchronously, so the mapping is persisted before any key is
                // generated under the fallback alias.
                prefs.edit().putString(label, fallback).commit()
                return fallback
            }
        }
        // Nothing is stored on this path, so the SDK and biometric check runs again on the next
        // call.
        return label
    }

    private fun isDeviceSecure(): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // A missing KeyguardManager counts as not secure.
        return km?.isDeviceSecure ?: false
    }

    // Shows a biometric prompt on the UI thread bound to the key's `Signature`
    // and waits up to 60 seconds for the unlocked instance.
    private fun signWithPrompt(
        alias: String,
        title: String,
        subtitle: String,
        message: ByteArray,
    ): ByteArray {
        // The Signature is obtained before the activity check, so keystore errors surface ahead of
        // no_activity.
        val sig = keyStore.getSignature(alias)
        val act = activity
            ?: throw AttestException(
                "no_activity",
                "Kullanici dogrulamasi icin ekran yok; uygulama on planda degil"
            )
        // Written on the main thread by the callbacks and read by the worker after await. The
        // latch's countDown/await ordering makes those writes visible.
        var unlocked: Signature? = null
        var failure: AttestException? = null
        val latch = CountDownLatch(1)
        // BiometricPrompt is built and shown on the UI thread while the worker blocks on the
        // latch.
        act.runOnUiThread {
            val prompt = BiometricPrompt(
                act,
                ContextCompat.getMainExecutor(act),
                object : BiometricPrompt.AuthenticationCallback() {
                    // Soft failures keep the prompt open; only hard errors end it.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // If the result carries no CryptoObject, unlocked stays null and the call
                        // ends as user_auth_failed.
                        unlocked = result.cryptoObject?.signature
                        latch.countDown()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // The three cancel-type codes map to user_auth_canceled. Any other code,
                        // for example a lockout, becomes user_auth_failed with the system's
                        // message.
                        failure = when (errorCode) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            -> AttestException("user_auth_canceled", "Kullanici dogrulamayi iptal etti")
                            else -> AttestException("user_auth_failed", errString.toString())
                        }
                        latch.countDown()
                    }
                },
            )
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButtonText("İptal")
                    .setConfirmationRequired(false)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build(),
                BiometricPrompt.CryptoObject(sig),
            )
        }
        // Waits at most 60 seconds; the timeout raises user_auth_timeout.
        if (!latch.await(60, TimeUnit.SECONDS)) {
            throw AttestException("user_auth_timeout", "Kullanici dogrulamasi zaman asimina ugradi")
        }
        // A recorded error takes precedence over any unlocked Signature.
        failure?.let { throw it }
        val s = unlocked
            ?: throw AttestException("user_auth_failed", "Kullanici dogrulamasi tamamlanmadi")
        // Signs with the instance returned by the prompt, which is the one the authentication
        // unlocked.
        s.update(message)
        return s.sign()
    }

    companion object {
        private const val PROVIDER_PLAY_INTEGRITY = "play_integrity"

        /**
         * createdAtMs is the time of this call, not a stored creation time.
         */
        private fun keyInfoToMap(metadata: KeyMetadata) = mapOf(
            "keyId" to metadata.keyId,
            "publicKeyDer" to metadata.publicKeyDer,
            "securityLevel" to metadata.securityLevel,
            "strongBoxRequested" to metadata.strongBoxRequested,
            "invalidatedByBiometricEnrollment" to metadata.invalidatedByBiometricEnrollment,
            "unlockedDeviceRequired" to metadata.unlockedDeviceRequired,
            "userAuthRequired" to metadata.userAuthRequired,
            "userAuthType" to metadata.userAuthType,
            "userAuthPerUse" to metadata.userAuthPerUse,
            "userAuthEnforcedByHardware" to metadata.userAuthEnforcedByHardware,
            "createdAtMs" to System.currentTimeMillis(),
        )

        /**
         * Example: on API 29, an alias "k.credential.v1" returns true whatever the metadata. On
         * API 31, userAuthRequired with userAuthPerUse false returns true, while userAuthPerUse
         * null returns false.
         */
        private fun requiresPrompt(alias: String, metadata: KeyMetadata): Boolean {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && alias.endsWith(".credential.v1")) ||
                (metadata.userAuthRequired && metadata.userAuthPerUse == false)
        }
    }
}
