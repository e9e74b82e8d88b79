// Stand-in for Firebase's shortened protobuf encoder pieces: the encoder contract, the field tag
// with its int encoding, and the descriptor built from the tag properties.
package unnamed

import java.io.IOException

interface ValueEncoder {
    @Throws(IOException::class)
    fun encode(value: Any?, ctx: Any?)
}

interface EncoderContext

enum class IntEncoding { DEFAULT, SIGNED, FIXED }

/** A protobuf field number and how its ints are written. */
interface ProtobufTag

data class ProtobufTagImpl(private val tag: Int, private val intEncoding: IntEncoding) : ProtobufTag

/** A field described by its properties, keyed by property type. */
class FieldDescriptor(@JvmField val properties: Map<Class<*>, Any>)

object DescriptorUtil {
    @JvmStatic fun tagProperties(type: Class<*>, value: Any): Map<Class<*>, Any> = mapOf(type to value)

    @JvmStatic fun buildDescriptor(properties: Map<Class<*>, Any>) = FieldDescriptor(properties)
}
