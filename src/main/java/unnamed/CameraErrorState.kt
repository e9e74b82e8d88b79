/*
 * Camera state that carries the last camera error, which may be null.
 */
package unnamed

class CameraErrorState(val lastCameraError: CameraError?) : CameraState {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraErrorState) return false
        if (lastCameraError != other.lastCameraError) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash uses only the error's code, or 0 when there is no error.
        val error = lastCameraError ?: return 0
        return error.code.hashCode()
    }

    override fun toString(): String {
        return "Error(lastCameraError=$lastCameraError)"
    }
}
