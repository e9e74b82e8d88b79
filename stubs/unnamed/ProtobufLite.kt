// Stand-in for protobuf-lite's shortened runtime: byte strings, the message and builder bases,
// the unknown-field store and the message schema holder.
package unnamed

import java.util.concurrent.ConcurrentHashMap

/** An immutable sequence of bytes. */
abstract class ByteSequence {
    abstract fun byteAt(index: Int): Byte

    abstract fun size(): Int

    companion object {
        @JvmField val EMPTY: ByteSequence = ArrayByteSequence(ByteArray(0))

        /** Checks that [start, end) lies within size bytes; returns its length. */
        @JvmStatic
        fun checkRange(start: Int, end: Int, size: Int): Int {
            val length = end - start
            if ((start or end or length or (size - end)) < 0) {
                if (start < 0) throw IndexOutOfBoundsException("Beginning index: $start < 0")
                if (end < start) throw IndexOutOfBoundsException("Beginning index larger than ending index: $start, $end")
                throw IndexOutOfBoundsException("End index: $end >= $size")
            }
            return length
        }
    }
}

/** A byte sequence over a whole array. */
open class ArrayByteSequence(@JvmField protected val bytes: ByteArray) : ByteSequence() {
    override fun byteAt(index: Int): Byte = bytes[index]

    open fun unsafeByteAt(index: Int): Byte = bytes[index]

    override fun size(): Int = bytes.size

    open fun getOffset(): Int = 0

    /** Copies the first n bytes of the sequence into the start of dst. */
    open fun copyTo(dst: ByteArray, n: Int) {
        System.arraycopy(bytes, getOffset(), dst, 0, n)
    }
}

object TextUtil {
    @JvmStatic fun withPrefix(v: Int, prefix: String): String = prefix + v

    @JvmStatic fun formatPair(prefix: String, a: Int, b: Int, sep: String): String = prefix + a + sep + b
}

abstract class MessageLiteBase

interface MessageLiteContract

/** Fields read from the wire that the message does not know: tags and values side by side. */
class UnknownFieldData(
    @JvmField var count: Int,
    @JvmField var tags: IntArray,
    @JvmField var objects: Array<Any?>,
    @JvmField var mutable: Boolean,
) {
    companion object {
        /** Shared by every message that has none; it is never written. */
        @JvmField val EMPTY = UnknownFieldData(0, IntArray(0), arrayOfNulls(0), false)
    }
}

abstract class UnknownFieldAccess {
    abstract fun getUnknownFields(message: Any?): UnknownFieldData
}

interface DefaultInstanceSource {
    fun getDefaultInstanceForType(): LiteMessage
}

/** The base of generated lite messages; dynamicMethod answers by ordinal (6 = the default instance). */
abstract class LiteMessage protected constructor() : ProtoMessageBase() {
    init {
        unknownFields = UnknownFieldData.EMPTY
    }

    abstract fun dynamicMethod(method: Int, message: LiteMessage?): Any?

    fun getDefaultInstanceForType(): LiteMessage = dynamicMethod(6, null) as LiteMessage

    companion object {
        private val defaultInstances = ConcurrentHashMap<Class<*>, LiteMessage>()

        @JvmStatic
        fun registerDefaultInstance(type: Class<*>, instance: LiteMessage) {
            defaultInstances[type] = instance
        }
    }
}

abstract class MessageBuilder protected constructor(@JvmField protected val defaultInstance: LiteMessage) : Cloneable {
    /** A shallow copy sharing the default instance. */
    protected fun cloneBuilder(): MessageBuilder = super.clone() as MessageBuilder
}

class MessageSchemaInfo(
    @JvmField val defaultInstance: LiteMessage,
    @JvmField val info: String,
    @JvmField val objects: Array<Any?>,
)

/** The builder that a message hands out for NEW_BUILDER. */
class LiteParser(@JvmField val kind: Int, defaultInstance: LiteMessage) : MessageBuilder(defaultInstance)
