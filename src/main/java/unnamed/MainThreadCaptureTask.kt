/*
 * Runs a queued step on whichever thread executes it: kind 0 forwards five cast values to the
 * generator's handleEntry, and any other kind builds a session replay capture and publishes it to
 * a waiting thread through a result holder, an atomic handled flag and a latch.
 */
package unnamed

import android.view.View
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class MainThreadCaptureTask(val owner: Any, val view: Any, val callback: Any, val resultRef: Any, val handled: Any, val latch: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val generator = owner as ApiCallbackGenerator
                generator.handleEntry(
                    view as ServerResponse,
                    callback as ServerResponse,
                    resultRef as ResponseState,
                    handled as ResponseState,
                    latch as Map.Entry<*, *>,
                )
            }
            else -> {
                val integration = owner as SessionReplayIntegration
                val rootView = view as View
                val captureCallback = callback as CaptureCallback
                @Suppress("UNCHECKED_CAST")
                val captureResult = resultRef as Ref.ObjectRef<MaskedBitmap?>
                val handledFlag = handled as AtomicBoolean
                val doneLatch = latch as CountDownLatch
                try {
                    // The item is stored before the flag is tested, so it is in captureResult
                    // whichever side claims the flag.
                    val item = integration.planAction(rootView, captureCallback)
                    captureResult.element = item
                    // The waiting side already gave up, so deliver the result here.
                    if (!handledFlag.compareAndSet(false, true) && item != null) {
                        captureCallback.onSuccess(item.masked)
                    }
                } catch (t: Throwable) {
                    try {
                        integration.config.logger.log("Session Replay main-thread hop failed: " + t)
                    } catch (logError: Throwable) {
                        // If logging throws, the latch is released before rethrowing so the waiter
                        // is not left blocked by this task.
                        doneLatch.countDown()
                        throw logError
                    }
                }
                doneLatch.countDown()
            }
        }
    }
}
