/*
 * Drives the app's attest channel, and once its device-check channel, from the Dart side through
 * AppHarness. The tests cover key creation, attestation chains, signing with or without a
 * biometric prompt or the confirm-credential screen, data wrapping under the device key, and
 * integrity tokens. Each test gets a new harness after start() clears static prompt state and
 * marks the device secure. Device capabilities are switched through Robolectric shadows (keyguard,
 * biometric manager, package features) and through the harness key store's flags. Each assertion
 * then checks which result, fallback or error code the plugin picks for that state.
 */
package ai.yoklama.student

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature as AppSignature
import android.content.pm.SigningInfo
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Looper
import android.util.Base64
import androidx.biometric.BiometricPrompt
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import unnamed.AttestException
import unnamed.AttestPlugin
import unnamed.BiometricAuthManager
import unnamed.KeyStoreManager
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AttestPluginTest {
    /**
     * Rebuilt before each test, so each test starts on a new activity and key store.
     */
    private lateinit var app: AppHarness
    /**
     * The tests create the device key under this alias and then call the wrap methods without any
     * keyAlias.
     */
    private val device = "ai.yoklama.device_key"
    /**
     * The payload that is signed and wrapped throughout; verifies checks signatures over these
     * same bytes.
     */
    private val hello = "hello".toByteArray()

    @Before
    fun start() {
        // These static fields outlive one test. A cooldown left by an earlier test would let a
        // sign skip the confirm screen, and the latch and the showing prompt are cleared for the
        // same reason.
        BiometricAuthManager.cooldownUntil = 0
        BiometricAuthManager.pendingLatch = null
        BiometricPrompt.showing = null
        // Built only after the reset, because setup starts MainActivity and its plugins.
        app = AppHarness()
        // Every test begins with a secure lock screen; tests that need the other case call
        // secure(false).
        secure(true)
    }

    /**
     * Sets whether the keyguard reports a secure lock screen, which createKey and
     * userAuthCapability both react to.
     */
    private fun secure(on: Boolean) =
        shadowOf(app.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(on)

    /**
     * The biometric manager then reports that it cannot authenticate, which userAuthCapability
     * shows as no_hardware.
     */
    private fun noBiometric() =
        Shadow.extract<ShadowBiometricManager>(app.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

    /**
     * Without this feature, createKey with requireStrongBox fails with strongbox_unsupported.
     */
    private fun strongBoxFeature() =
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)

    /**
     * The !! fails the test with a null pointer exception if no reply arrives within 60 s of
     * looper time.
     */
    private fun attest(method: String, args: Map<String, Any?>? = null) = app.call("ai.yoklama/attest", method, args)!!

    /**
     * Asserts success, printing the whole reply on failure, and returns the reply's map.
     */
    private fun map(method: String, args: Map<String, Any?>) = attest(method, args).let {
        assertEquals(it.toString(), "ok", it.kind)
        it.value as Map<*, *>
    }

    /**
     * Each key gets a 32-byte challenge of ones; in mapOf later pairs win, so extra pairs can
     * override keyAlias or challenge.
     */
    private fun createKey(alias: String = device, vararg extra: Pair<String, Any?>) =
        map("createKey", mapOf("keyAlias" to alias, "challenge" to ByteArray(32) { 1 }, *extra))

    /**
     * A key without user authentication, so sign answers without any prompt.
     */
    private fun plainKey(vararg extra: Pair<String, Any?>) = createKey(device, "userAuthenticationRequired" to false, *extra)

    /**
     * Only the error code, or null when the call succeeds.
     */
    private fun error(method: String, args: Map<String, Any?>?) = attest(method, args).code

    /**
     * publicKeyDer is an X.509 SubjectPublicKeyInfo encoding, as the certificate comparison in the
     * first test confirms.
     */
    private fun verifies(publicKeyDer: Any?, signature: Any?) = Signature.getInstance("SHA256withECDSA").run {
        initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKeyDer as ByteArray)))
        update(hello)
        verify(signature as ByteArray)
    }

    /** Sends a sign call, answers the prompt once it shows, and returns the reply. */
    private fun signThroughPrompt(alias: String, outcome: String): Reply {
        var reply: Reply? = null
        app.send("ai.yoklama/attest", "sign", mapOf("keyAlias" to alias, "payload" to hello)) { reply = it }
        // The prompt must be showing first; answering before showing is set would leave nothing to
        // answer.
        assertTrue(app.runUntil(60_000) { BiometricPrompt.showing != null })
        BiometricPrompt.answer(outcome)
        // The reply can arrive after the answer, from a callback run on the looper.
        app.runUntil(60_000) { reply != null }
        return reply!!
    }

    @Test
    fun deviceKeyIsCreatedReadAttestedAndDeleted() {
        // A single signer whose bytes are hashed below to check signingCertSha256 in the chain.
        val signer = AppSignature("30820102")
        val packageInfo = shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName)
        // The package record the attestation reads now carries that signer.
        packageInfo.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }

        val key = plainKey()
        // 43 characters is the length of 32 bytes in unpadded base64 (256 bits / 6, rounded up).
        assertEquals(43, (key["keyId"] as String).length)
        // 91 bytes is the SubjectPublicKeyInfo size of an uncompressed P-256 key.
        assertEquals(91, (key["publicKeyDer"] as ByteArray).size)
        // Without StrongBox or user authentication the key sits in the trusted environment with no
        // auth flags, but it still requires an unlocked device.
        assertEquals(
            listOf("trustedEnvironment", false, false, "none", false, false, false, true),
            listOf("securityLevel", "strongBoxRequested", "userAuthRequired", "userAuthType", "userAuthPerUse",
                "userAuthEnforcedByHardware", "invalidatedByBiometricEnrollment", "unlockedDeviceRequired").map { key[it] },
        )
        val args = mapOf("keyAlias" to device, "userAuthenticationRequired" to false)
        // currentKey reads back the same key id that createKey reported.
        assertEquals(key["keyId"], map("currentKey", args)["keyId"])

        val chain = map("attestationChain", args)
        val certificates = (chain["certificatesDer"] as List<*>).map {
            CertificateFactory.getInstance("X.509").generateCertificate((it as ByteArray).inputStream()) as X509Certificate
        }
        // Leaf plus issuer; verify throws unless the issuer's key signed the leaf, and the leaf
        // must carry the created key.
        assertEquals(2, certificates.size)
        certificates[0].verify(certificates[1].publicKey)
        assertArrayEquals(key["publicKeyDer"] as ByteArray, certificates[0].publicKey.encoded)
        // Lowercase hex SHA-256 of the signer's bytes, two digits per byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(
            listOf("trustedEnvironment", "Verified", app.activity.packageName, digest, false, "none", null),
            listOf("securityLevel", "verifiedBootState", "packageName", "signingCertSha256", "userAuthRequired",
                "userAuthType", "authTimeoutSeconds").map { chain[it] },
        )
        // The patch level depends on the runtime, so only its type is checked.
        assertTrue(chain["osPatchLevel"] is Int)

        // After deletion currentKey succeeds with a null value, while attestationChain fails with
        // no_key. An unknown method maps to not_implemented and missing arguments to
        // internal_error.
        assertEquals(Reply("ok"), attest("deleteKey", args))
        assertEquals(Reply("ok"), attest("currentKey", args))
        assertEquals("no_key", error("attestationChain", args))
        assertEquals("not_implemented", error("foo", args))
        assertEquals("internal_error", error("currentKey", null))
    }

    @Test
    fun strongBoxIsTriedFirstAndItsFailuresHaveTheirCodes() {
        // Demanding StrongBox before the feature is declared fails at once.
        assertEquals("strongbox_unsupported", error("createKey", mapOf("keyAlias" to device, "challenge" to ByteArray(32), "requireStrongBox" to true)))
        strongBoxFeature()
        // Once the feature is declared, StrongBox is used even when requireStrongBox is not
        // passed.
        val key = plainKey()
        assertEquals(listOf("strongBox", true), listOf(key["securityLevel"], key["strongBoxRequested"]))
        // a user-authentication key on a StrongBox device
        assertEquals(listOf("strongBox", true), createKey("bound").let { listOf(it["securityLevel"], it["userAuthRequired"]) })

        // If the key store refuses StrongBox, a plain key falls back to the trusted environment. A
        // required one fails with strongbox_unavailable, which differs from the missing-feature
        // code.
        app.keyStore.strongBox = false
        assertEquals(listOf("trustedEnvironment", false), plainKey().let { listOf(it["securityLevel"], it["strongBoxRequested"]) })
        assertEquals("strongbox_unavailable", attest("createKey", mapOf("keyAlias" to device, "challenge" to ByteArray(32), "requireStrongBox" to true)).code)
    }

    @Test
    fun keyGenerationFallsBackWhereTheDeviceCannot() {
        // no secure lock screen: the key is made without user authentication
        secure(false)
        assertEquals(listOf(false, "none"), createKey().let { listOf(it["userAuthRequired"], it["userAuthType"]) })
        // If the key store also lacks attestation, the same request no longer falls back and fails
        // instead.
        app.keyStore.attestationSupported = false
        assertEquals("secure_lock_screen_required", error("createKey", mapOf("keyAlias" to device, "challenge" to ByteArray(32))))

        // no attestation: a key in secure hardware without a certificate extension
        secure(true)
        val key = createKey()
        // The key is still bound to user authentication by default; only its chain is unavailable.
        assertEquals(listOf("trustedEnvironment", true), listOf(key["securityLevel"], key["userAuthRequired"]))
        assertEquals("attestation_unavailable", error("attestationChain", mapOf("keyAlias" to device)))

        // nor secure hardware: nothing is left under the alias
        app.keyStore.secureHardware = false
        // The failed attempt also removes the key created above, since currentKey then returns no
        // value.
        assertEquals("hardware_unavailable", error("createKey", mapOf("keyAlias" to device, "challenge" to ByteArray(32))))
        assertEquals(Reply("ok"), attest("currentKey", mapOf("keyAlias" to device)))
    }

    @Test
    fun signingIsDirectOrThroughTheBiometricPrompt() {
        val plain = plainKey()
        // The reply value is the raw DER signature, checked against the key's public part.
        assertTrue(verifies(plain["publicKeyDer"], attest("sign", mapOf("keyAlias" to device, "payload" to hello)).value))

        val bound = createKey("bound")
        // By default createKey binds the key to biometric or device credential, checked on every
        // use.
        assertEquals(listOf(true, "biometricOrCredential", true), listOf("userAuthRequired", "userAuthType", "userAuthPerUse").map { bound[it] })
        // Each sign shows a new prompt; approval yields a verifying signature, while cancel and
        // error give different codes.
        val approved = signThroughPrompt("bound", "approve")
        assertTrue(verifies(bound["publicKeyDer"], approved.value))
        assertEquals("user_auth_canceled", signThroughPrompt("bound", "cancel").code)
        assertEquals("user_auth_failed", signThroughPrompt("bound", "error").code)
        // outside the prompt a per-use key refuses to sign
        val direct = runCatching { KeyStoreManager().sign("bound", hello) }.exceptionOrNull() as AttestException
        assertEquals("user_auth_required", direct.code)
        // no strong biometric: the prompt cannot show
        noBiometric()
        assertEquals("user_auth_failed", error("sign", mapOf("keyAlias" to "bound", "payload" to hello)))
        // a new biometric invalidates the bound key
        app.keyStore.biometricEnrolled()
        assertEquals("key_invalidated", error("sign", mapOf("keyAlias" to "bound", "payload" to hello)))
        // A missing alias gives no_key.
        assertEquals("no_key", error("sign", mapOf("keyAlias" to "none", "payload" to hello)))
    }

    @Test
    fun capabilitiesAndPromptsNeedTheActivity() {
        // Both strong biometric and device credential are allowed when everything is available.
        val all = mapOf("available" to true, "biometricStrong" to true, "deviceCredential" to true, "reason" to "ok",
            "allowedAuthenticators" to "biometricOrCredential")
        assertEquals(Reply("ok", all), attest("userAuthCapability"))
        // Without biometrics, authentication remains available through the device credential
        // alone.
        noBiometric()
        assertEquals(Reply("ok", all + mapOf("biometricStrong" to false, "reason" to "no_hardware", "allowedAuthenticators" to "deviceCredential")),
            attest("userAuthCapability"))
        secure(false)
        // Without a secure lock screen nothing is available.
        assertEquals(false, map("userAuthCapability", emptyMap())["available"])

        secure(true)
        // The bound key is made while the plugin still has its activity.
        createKey("bound")
        // After detaching, capability turns unknown (null) and sign fails with no_activity, since
        // there is nowhere to show a prompt.
        app.activity.flutterEngine.plugins.filterIsInstance<AttestPlugin>().single().onDetachedFromActivity()
        assertEquals(Reply("ok", mapOf("available" to null, "reason" to "no_activity", "allowedAuthenticators" to "none")),
            attest("userAuthCapability"))
        assertEquals("no_activity", error("sign", mapOf("keyAlias" to "bound", "payload" to hello)))
    }

    @Test
    fun api29UsesACredentialAliasAndTheConfirmCredentialScreen() {
        // This forces API 29 for the rest of the test. With no biometric there, the key uses
        // device-credential authentication with a time window rather than per-use checks.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        noBiometric()
        val key = createKey("k")
        assertEquals(listOf(true, "deviceCredential", false), listOf("userAuthRequired", "userAuthType", "userAuthPerUse").map { key[it] })
        // The plugin records in shared preferences that alias k refers to the key actually stored
        // as k.credential.v1.
        val prefs = app.activity.getSharedPreferences("attest_aliases", Context.MODE_PRIVATE)
        assertEquals("k.credential.v1", prefs.getString("k", null))
        // the wrap methods find the device key through the remembered alias
        assertEquals("ok", attest("wrapData", mapOf("keyAlias" to "k", "label" to "face", "data" to hello)).kind)

        // the key opens for 30 s once the user confirms the device credential
        assertEquals("user_auth_required", runCatching { KeyStoreManager().sign("k.credential.v1", hello) }
            .exceptionOrNull().let { (it as AttestException).code })
        var prepared: Reply? = null
        // prepareUserAuthentication starts the confirm-credential screen for a result and answers
        // only when that result comes back.
        app.send("ai.yoklama/attest", "prepareUserAuthentication", mapOf("keyAlias" to "k")) { prepared = it }
        app.runUntil(60_000) { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, started.intent.action)
        assertEquals(8143, started.requestCode)
        // The key store is unlocked before the result is delivered, as it would be once the user
        // confirmed.
        app.keyStore.userAuthenticated()
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        app.runUntil(60_000) { prepared != null }
        assertEquals(Reply("ok"), prepared)
        // within the cooldown no new screen shows
        assertTrue(verifies(key["publicKeyDer"], attest("sign", mapOf("keyAlias" to "k", "payload" to hello)).value))
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)

        // after it, the screen shows again; cancelling it fails the signature
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        var cancelled: Reply? = null
        app.send("ai.yoklama/attest", "sign", mapOf("keyAlias" to "k", "payload" to hello)) { cancelled = it }
        app.runUntil(60_000) { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        // The user backs out of the screen.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        app.runUntil(60_000) { cancelled != null }
        assertEquals("user_auth_cancelled", cancelled!!.code)
    }

    @Test
    fun templatesAreWrappedUnderTheDeviceKey() {
        plainKey()
        val data = ByteArray(100) { it.toByte() }
        fun call(method: String, label: String, bytes: ByteArray) = attest(method, mapOf("label" to label, "data" to bytes))
        val blob = call("wrapData", "face", data).value as ByteArray
        // 129 bytes for 100 of data, so wrapping adds 29 bytes; the first byte is 1.
        assertEquals(129, blob.size)
        assertEquals(1, blob[0].toInt())
        assertArrayEquals(data, call("unwrapData", "face", blob).value as ByteArray)

        // Changing one byte in the middle makes unwrap fail, so altered blobs are rejected rather
        // than returning changed data.
        val tampered = blob.copyOf().also { it[50] = (it[50] + 1).toByte() }
        assertEquals("internal_error", call("unwrapData", "face", tampered).code)
        // Each label has its own key; wrapping under voice creates that key, and a face blob still
        // fails under it.
        call("wrapData", "voice", data)
        assertEquals("internal_error", call("unwrapData", "voice", blob).code)
        // A blob cut to 28 bytes, shorter than the 29 added by wrapping, is rejected.
        assertEquals("internal_error", call("unwrapData", "face", blob.copyOf(28)).code)
        // Once the face key is deleted, face blobs give no_key instead of a decryption error.
        assertEquals(Reply("ok"), attest("deleteTemplateKey", mapOf("label" to "face")))
        assertEquals("no_key", call("unwrapData", "face", blob).code)

        // a new device key has another id: the old templates no longer open
        val again = call("wrapData", "face", data).value as ByteArray
        // Recreating the device key under the same alias makes blobs wrapped before it unopenable.
        plainKey()
        assertEquals("no_key", call("unwrapData", "face", again).code)
    }

    @Test
    fun integrityTokenCarriesTheRequest() {
        val hash = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08"
        val args = mapOf("projectNumber" to 123456789012L, "requestHash" to hash)
        // Fails before Play services are installed.
        assertEquals("integrity_request_failed", error("integrityToken", args))
        // Installs an enabled Play services package, which the integrity request needs.
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = 250_000_000
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        val reply = map("integrityToken", args)
        assertEquals("play_integrity", reply["provider"])
        // The token has dot-separated parts; the second is URL-safe base64 holding the JSON
        // payload.
        val payload = JSONObject(String(Base64.decode((reply["token"] as String).split(".")[1], Base64.URL_SAFE)))
        // The request hash becomes the nonce; the project number and package name are carried as
        // given.
        assertEquals(listOf(hash, 123456789012L, app.activity.packageName),
            listOf(payload.get("nonce"), payload.get("cloudProjectNumber"), payload.get("requestPackageName")))
        // A project number of 0, or none at all, means not configured. Project 1 with the hash abc
        // reaches the request, which fails.
        assertEquals("integrity_not_configured", error("integrityToken", mapOf("projectNumber" to 0, "requestHash" to hash)))
        assertEquals("integrity_not_configured", error("integrityToken", mapOf("requestHash" to hash)))
        assertEquals("integrity_request_failed", error("integrityToken", mapOf("projectNumber" to 1, "requestHash" to "abc")))
    }

    @Test
    fun deviceCheckProbesTheKeyStore() {
        // measure is served on the device-check channel, not on the attest channel.
        fun measure() = app.call("ai.yoklama.device_check/method", "measure")!!.value as Map<*, *>
        // The default key store has secure hardware but no StrongBox feature.
        assertEquals(listOf(true, false), measure().let { listOf(it["has_secure_hardware"], it["has_strongbox"]) })
        strongBoxFeature()
        assertEquals(true, measure()["has_strongbox"])
        // The probes leave no keys behind in AndroidKeyStore.
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
        // a keystore that falls back to software keys has no secure hardware
        app.keyStore.secureHardware = false
        assertEquals(false, measure()["has_secure_hardware"])
    }
}
