/*
 * Holds the capture configurations, the mode and the flash type, plus a deferred for the resulting
 * XFile, which may be null.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred

data class CaptureRequest(
        val captureConfigs: ArrayList<Map<*, *>>,
        val captureMode: Int,
        val flashType: Int,
        val result: CompletableDeferred<XFile?>,
) {
    /**
     * Lists every field by hand under the name CaptureRequest.
     */
    override fun toString(): String =
            "CaptureRequest(captureConfigs=" + captureConfigs + ", captureMode=" + captureMode +
                    ", flashType=" + flashType + ", result=" + result + ")"
}
