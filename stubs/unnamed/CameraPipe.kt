// Stand-ins for the CameraX camera-pipe types that its graph config and output values hold, and the
// shortened formatters they print through.
package unnamed

import android.hardware.camera2.CameraDevice
import java.util.concurrent.atomic.AtomicBoolean

data class OutputStreamConfig(val width: Int, val height: Int, val format: Int)
data class GraphFlags(val quirks: Set<String> = emptySet())
class ConfigExtension
class SurfaceHandle
class GraphSession
class PostviewOutput
class XFile(val path: String)
class CameraFeature
data class FrameNumber(val value: Long)
data class CameraTimestamp(val nanos: Long)
data class CameraError(val code: Int)
interface CameraState
interface UseCaseIssue

fun interface OutputListener {
    fun onComplete(status: Any?)
}

/** Maps camera metadata; holds no state, so any two are equal. */
class MetadataMapping {
    override fun equals(other: Any?) = other is MetadataMapping
    override fun hashCode() = MetadataMapping::class.hashCode()
    override fun toString() = "MetadataMapping"
}

object HashHelper {
    fun mix(value: Int, acc: Int, multiplier: Int): Int = (acc + value) * multiplier
}

object StringConcat {
    fun concat(a: String, b: String): String = a + b
}

object StreamIds {
    fun describe(id: Int): String = "Stream-$id"
}

object SessionModeFormat {
    fun describe(mode: Int): String = when (mode) {
        0 -> "NORMAL"
        1 -> "HIGH_SPEED"
        else -> "UNKNOWN($mode)"
    }
}

object TemplateFormat {
    fun describe(template: Int): String = when (template) {
        CameraDevice.TEMPLATE_PREVIEW -> "TEMPLATE_PREVIEW"
        CameraDevice.TEMPLATE_STILL_CAPTURE -> "TEMPLATE_STILL_CAPTURE"
        CameraDevice.TEMPLATE_RECORD -> "TEMPLATE_RECORD"
        CameraDevice.TEMPLATE_VIDEO_SNAPSHOT -> "TEMPLATE_VIDEO_SNAPSHOT"
        CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG -> "TEMPLATE_ZERO_SHUTTER_LAG"
        CameraDevice.TEMPLATE_MANUAL -> "TEMPLATE_MANUAL"
        else -> "UNKNOWN($template)"
    }
}

/** A flag that can be set once (AtomicFlags.create). */
class OnceFlag(initial: Boolean) {
    private val value = AtomicBoolean(initial)

    /** True only for the call that turns the flag from false to true. */
    fun trySet(): Boolean = value.compareAndSet(false, true)
}
