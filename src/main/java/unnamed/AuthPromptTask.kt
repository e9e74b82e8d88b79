/*
 * Opens the system's device-credential confirmation for BiometricAuthManager on the UI thread; its
 * answer comes back as the activity result 8143. A launch that fails is recorded and ends the wait.
 */
package unnamed

import android.app.KeyguardManager
import android.content.Context
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class AuthPromptTask(
    private val activity: AuthActivity,
    private val title: String?,
    private val subtitle: String?,
    private val error: Ref.ObjectRef<Exception?>,
    private val latch: CountDownLatch,
) : Runnable {
    override fun run() {
        try {
            val intent = (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
                .createConfirmDeviceCredentialIntent(title, subtitle)
                ?: throw IllegalStateException("Guvenli ekran kilidi yok")
            activity.startActivityForResult(intent, 8143)
        } catch (e: Exception) {
            error.element = e
            latch.countDown()
        }
    }
}
