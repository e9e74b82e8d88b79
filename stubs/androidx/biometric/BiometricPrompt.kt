// Stand-in for androidx.biometric: BiometricManager answers from the framework's BiometricManager
// (Robolectric's shadow) and, for the device credential, from the keyguard; BiometricPrompt shows no
// screen: the prompt on display waits for the host (test or calls file) to approve, cancel or fail
// it, and an approval unlocks the CryptoObject's Signature in the key store stand-in.
package androidx.biometric

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import java.security.Signature
import java.util.concurrent.Executor
import keystore.AndroidKeyStore

class BiometricManager private constructor(private val context: Context) {
    object Authenticators {
        const val BIOMETRIC_STRONG = 15
        const val DEVICE_CREDENTIAL = 32768
    }

    /** 0 when the authenticators can be used, else the androidx error code (11 none enrolled, 12 no hardware). */
    fun canAuthenticate(authenticators: Int): Int {
        if (authenticators == Authenticators.DEVICE_CREDENTIAL) {
            return if (context.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure) 0 else 11
        }
        val framework = context.getSystemService(android.hardware.biometrics.BiometricManager::class.java) ?: return 12
        return framework.canAuthenticate(authenticators)
    }

    companion object {
        @JvmStatic
        fun from(context: Context) = BiometricManager(context)
    }
}

class BiometricPrompt(
    private val activity: Activity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    private var crypto: CryptoObject? = null

    abstract class AuthenticationCallback {
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
    }

    class AuthenticationResult(val cryptoObject: CryptoObject?)

    class CryptoObject(val signature: Signature?)

    class PromptInfo(val allowedAuthenticators: Int) {
        class Builder {
            private var allowed = BiometricManager.Authenticators.BIOMETRIC_STRONG

            fun setTitle(title: CharSequence) = this
            fun setSubtitle(subtitle: CharSequence?) = this
            fun setNegativeButtonText(text: CharSequence) = this
            fun setConfirmationRequired(required: Boolean) = this
            fun setAllowedAuthenticators(authenticators: Int) = apply { allowed = authenticators }
            fun build() = PromptInfo(allowed)
        }
    }

    /** Shows the prompt, or answers at once with the reason it cannot be shown. */
    fun authenticate(info: PromptInfo, crypto: CryptoObject) {
        val status = BiometricManager.from(activity).canAuthenticate(info.allowedAuthenticators)
        if (status != 0) {
            val code = if (status == 11) ERROR_NO_BIOMETRICS else ERROR_HW_NOT_PRESENT
            executor.execute { callback.onAuthenticationError(code, "Biometric authentication is not available") }
            return
        }
        this.crypto = crypto
        showing = this
    }

    companion object {
        const val ERROR_CANCELED = 5
        const val ERROR_USER_CANCELED = 10
        const val ERROR_NO_BIOMETRICS = 11
        const val ERROR_HW_NOT_PRESENT = 12
        const val ERROR_NEGATIVE_BUTTON = 13

        /** The prompt on display, which the host answers. */
        @Volatile @JvmStatic var showing: BiometricPrompt? = null

        /** The user answers the prompt on display: "approve", "cancel" or "error" (a lockout). */
        @JvmStatic
        fun answer(outcome: String) {
            val prompt = showing ?: throw IllegalStateException("no prompt is showing")
            showing = null
            val callback = prompt.callback
            when (outcome) {
                "approve" -> {
                    AndroidKeyStore.current?.run {
                        prompt.crypto?.signature?.let { authorize(it) }
                        userAuthenticated()
                    }
                    prompt.executor.execute { callback.onAuthenticationSucceeded(AuthenticationResult(prompt.crypto)) }
                }
                "cancel" -> prompt.executor.execute { callback.onAuthenticationError(ERROR_USER_CANCELED, "Cancelled") }
                else -> prompt.executor.execute { callback.onAuthenticationError(7, "Too many attempts. Try again later.") }
            }
        }
    }
}
