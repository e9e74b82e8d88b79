/*
 * Reports which authenticators are usable and runs a blocking user authentication. authenticate
 * launches a prompt on the UI thread, then waits up to 60 seconds on a latch that onActivityResult
 * counts down for request code 8143. The fields cooldownUntil, pendingLatch and resultOk are
 * shared between these two paths and read or written under synchronized(this), except the cooldown
 * read. After a successful result, calls within the next 25 seconds return at once without
 * prompting.
 */
package unnamed

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.biometric.BiometricManager
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Biyometrik dogrulama ve cihaz PIN'i; sonuc [onActivityResult] ile gelir.
 */
object BiometricAuthManager : PluginRegistry.ActivityResultListener {

    /**
     * Results with any other request code are left for other handlers: onActivityResult returns
     * false and touches no state.
     */
    private const val INTENT_REQUEST = 8143
    private const val COOLDOWN_MS = 25_000L

    // Sorgulanan dogrulayici turleri
    private const val AUTH_BIOMETRIC_STRONG = 15
    private const val AUTH_DEVICE_CREDENTIAL = 32768

    /**
     * Deadline on the elapsedRealtime clock; 0 means no cooldown, because elapsed time is always
     * past it.
     */
    var cooldownUntil = 0L
    var pendingLatch: CountDownLatch? = null
    var resultOk = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != INTENT_REQUEST) return false

        synchronized(this) {
            resultOk = resultCode == Activity.RESULT_OK
            if (resultOk) {
                // The cooldown is set only on RESULT_OK; a cancelled prompt allows an immediate
                // retry.
                cooldownUntil = SystemClock.elapsedRealtime() + COOLDOWN_MS
            }
            // With no prompt waiting, the latch is null and only the result flag and cooldown
            // change.
            pendingLatch?.countDown()
        }
        return true
    }

    @JvmStatic
    fun capabilities(activity: AuthActivity?): Map<String, Any?> {
        if (activity == null) {
            return mapOf(
                "available" to null,
                "reason" to "no_activity",
                "allowedAuthenticators" to "none"
            )
        }

        val checker = BiometricManager.from(activity)
        val biometricStrong = checker.canAuthenticate(AUTH_BIOMETRIC_STRONG)
        // Before Android R the credential check goes through KeyguardManager, and a secure device
        // maps to 0 and an insecure one to 11, so both paths share the same code meanings below.
        val deviceCredential = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            checker.canAuthenticate(AUTH_DEVICE_CREDENTIAL)
        } else {
            if ((activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure) {
                0
            } else {
                11
            }
        }

        val biometricOk = biometricStrong == 0
        val credentialOk = deviceCredential == 0

        // The reason reflects only the strong-biometric result; with biometric 11 and credential 0
        // the map shows available true, reason none_enrolled and allowed deviceCredential.
        val reason = when (biometricStrong) {
            -2 -> "unsupported"
            15 -> "update_required"
            0 -> "ok"
            1 -> "hw_unavailable"
            11 -> "none_enrolled"
            12 -> "no_hardware"
            else -> "unknown"
        }

        val allowed = when {
            biometricOk && credentialOk -> "biometricOrCredential"
            biometricOk -> "biometricStrong"
            credentialOk -> "deviceCredential"
            else -> "none"
        }

        return mapOf(
            "available" to (biometricOk || credentialOk),
            "biometricStrong" to biometricOk,
            "deviceCredential" to credentialOk,
            "reason" to reason,
            "allowedAuthenticators" to allowed
        )
    }

    @Suppress("ThrowsCount", "LongMethod")
    fun authenticate(activity: AuthActivity?, title: String?, subtitle: String?) {
        if (activity == null) {
            throw AttestException("no_activity", "Dogrulama ekrani yok")
        }
        // During the cooldown the call returns normally, so the caller treats it as a success
        // without a new prompt.
        if (SystemClock.elapsedRealtime() < cooldownUntil) {
            return
        }

        val latch = CountDownLatch(1)
        synchronized(this) {
            // Only one prompt may be open at a time; a second caller fails at once rather than
            // waiting.
            if (pendingLatch != null) {
                throw AttestException("user_auth_busy", "Dogrulama zaten acik")
            }
            pendingLatch = latch
            resultOk = false
        }

        // UI is parcacigindaki hata bu referansla tasinir
        val error = Ref.ObjectRef<Exception?>()
        activity.runOnUiThread(AuthPromptTask(activity, title, subtitle, error, latch))

        try {
            // Calling this on the UI thread would block the thread that delivers onActivityResult,
            // so the wait would run to its timeout.
            if (!latch.await(60, TimeUnit.SECONDS)) {
                throw AttestException("user_auth_timeout", "Kimlik dogrulamasi zaman asimina ugradi")
            }
            // An exception caught while showing the prompt is checked before resultOk, so a failed
            // launch reports unavailable rather than cancelled.
            error.element?.let { e ->
                throw AttestException("user_auth_unavailable", e.message ?: "Istemet acilamadi")
            }
            if (!resultOk) {
                throw AttestException("user_auth_cancelled", "Kimlik dogrulamasi iptal edildi")
            }
        } finally {
            // pendingLatch is cleared on every exit, including the throws above, so the next call
            // is not rejected as busy.
            synchronized(this) {
                pendingLatch = null
            }
        }
    }
}
