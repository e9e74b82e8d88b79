// Stand-in for Gson's shortened internals: the runtime version, the reflective access checkers and
// the JSON tree's element kinds with the writer that prints them (through Gson's own JsonWriter).
package unnamed

import com.google.gson.Strictness
import com.google.gson.stream.JsonWriter
import java.io.IOException
import java.io.Writer
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method

object RuntimeVersion {
    @JvmField val major: Int = Runtime.version().feature()
}

/** Asks AccessibleObject.canAccess (Java 9+) through the given method. */
class ReflectiveAccessChecker(private val canAccess: Method) : AccessChecker() {
    override fun canAccess(instance: Any?, accessibleObject: AccessibleObject): Boolean =
        try {
            canAccess.invoke(accessibleObject, instance) as Boolean
        } catch (e: Exception) {
            throw RuntimeException("Failed invoking canAccess", e)
        }
}

/** Before Java 9 there is no check: every member counts as accessible. */
class FallbackAccessChecker : AccessChecker() {
    override fun canAccess(instance: Any?, accessibleObject: AccessibleObject): Boolean = true
}

class JsonList(@JvmField val elements: List<JsonValue?>) : JsonValue()

/** Members keep their insertion order. */
class JsonMap(@JvmField val members: Map<String, JsonValue?>) : JsonValue()

/** A string, number or boolean. */
class JsonScalar(@JvmField val value: Any) : JsonValue() {
    override fun getAsString(): String = value.toString()

    override fun getAsBoolean(): Boolean = if (value is Boolean) value else getAsString().toBoolean()

    override fun getAsInt(): Int = if (value is Number) value.toInt() else getAsString().toInt()
}

/** Writes a JSON tree as compact JSON text; a null element is written as null. */
class JsonOutput(out: Writer) {
    @JvmField var lenient = false
    private val writer = JsonWriter(out)

    @Throws(IOException::class)
    fun write(value: JsonValue?) {
        writer.setStrictness(if (lenient) Strictness.LENIENT else Strictness.LEGACY_STRICT)
        put(value)
        writer.flush()
    }

    private fun put(value: JsonValue?) {
        when (value) {
            null -> writer.nullValue()
            is JsonMap -> {
                writer.beginObject()
                for ((name, member) in value.members) {
                    writer.name(name)
                    put(member)
                }
                writer.endObject()
            }
            is JsonList -> {
                writer.beginArray()
                value.elements.forEach { put(it) }
                writer.endArray()
            }
            is JsonScalar -> when (val v = value.value) {
                is Boolean -> writer.value(v)
                is Number -> writer.value(v)
                else -> writer.value(v.toString())
            }
            else -> throw IllegalArgumentException("Couldn't write " + value.javaClass)
        }
    }
}
