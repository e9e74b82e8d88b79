/*
 * Wraps a camera identifier string, reports blank values when constructed, and prints it with a
 * fixed prefix.
 */
package unnamed

@JvmInline
internal value class CameraId(
    val value: String,
) {
    init {
        validate(value)
    }

    private companion object {
        fun validate(id: String) {
            if (id.isBlank()) {
                DebugLog.invalidArgument("CameraId cannot be null or blank!")
            }
        }

        fun prefixed(id: String): String = StringConcat.concat("CameraId-", id)
    }

    /**
     * An id of "0" prints as CameraId-0.
     */
    override fun toString(): String = prefixed(value)
}

/** Java cannot call a value class's constructor: this one runs it (and its blank check) and boxes the id. */
internal fun boxCameraId(value: String): Any = CameraId(value)
