/*
 * Stand-ins for small pieces of the Flutter camera plugin and CameraX that DispatchingFunction's
 * lambdas take: a call's outcome and its error log, the video codec choice, status and candidate
 * types, the field walk's filter and a settings record.
 */
package unnamed

import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/** The outcome of one call: failed, with its error. */
class CallResult(@JvmField val failed: Boolean, @JvmField val error: Throwable?)

class ErrorLogger {
    companion object {
        @JvmStatic
        fun log(tag: String, error: Throwable) {
            Log.e(tag, error.message, error)
        }
    }
}

/** Chooses a video codec: the preferred one if it is listed, else the first. */
class CodecSelector {
    var selected: Any? = null

    fun select(mimeTypes: List<*>, preferred: Any?) {
        selected = if (preferred in mimeTypes) preferred else mimeTypes.firstOrNull()
    }
}

/** The device's extra video MIME types (null where it has none) and the preferred one. */
object VideoFormats {
    @JvmField var extraMimeType1: String? = null
    @JvmField var extraMimeType2: String? = null
    @JvmField var extraMimeType3: String? = null
    @JvmField var extraMimeType4: String? = null

    @JvmStatic
    fun preferred(): Any = "video/avc"
}

class StatusEvent

class Candidate

/** The field walk's filter: instance fields only. */
object FieldInspector {
    @JvmStatic
    fun inspect(field: Field): Any = !Modifier.isStatic(field.modifiers)
}

class Settings {
    @JvmField var primary: Any? = null
    @JvmField var secondary: Any? = null
    @JvmField var tertiary: Any? = null
    @JvmField var extra: Any? = null
    @JvmField var nested = Nested()

    class Nested {
        @JvmField var value: Any? = null
    }
}
