/*
 * Tracks one started camera output and passes its completion status to outputListener exactly
 * once.
 */
package unnamed

data class StartedOutput(
    val isOutOfOrder: Boolean,
    val cameraFrameNumber: FrameNumber,
    val cameraTimestamp: CameraTimestamp,
    val cameraOutputSequence: Long,
    val cameraOutputNumber: Long,
    val outputListener: OutputListener
) {
    /**
     * Declared in the body, so equals and hashCode ignore it; the first complete sets it, and any
     * later call throws before the listener is called again.
     */
    val completionFlag = AtomicFlags.create(false)

    fun complete(completeTime: Long, status: Any?) {
        if (!completionFlag.trySet()) {
            throw IllegalStateException(
                "Output $cameraOutputSequence at $cameraFrameNumber for " +
                        "$completeTime was completed multiple times!"
            )
        }
        outputListener.onComplete(status)
    }
}
