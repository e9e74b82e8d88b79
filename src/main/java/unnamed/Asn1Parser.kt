/*
 * A small DER reader for the key attestation extension: each element's tag number (class stripped,
 * high-tag form included), its content octets, and its parsed children when it is constructed.
 */
package unnamed

import java.math.BigInteger

class Asn1Node(val tag: Int, val constructed: Boolean, val value: ByteArray, val children: List<Asn1Node>?)

object Asn1Parser {
    /** Reads the element at [offset]; the second value is the offset just past it. */
    fun parse(data: ByteArray, offset: Int): Pair<Asn1Node, Int> {
        var pos = offset
        val first = data[pos++].toInt() and 0xFF
        var tag = first and 0x1F
        if (tag == 0x1F) {
            // high-tag form: base-128 digits, the last one without the top bit
            tag = 0
            do {
                val b = data[pos++].toInt() and 0xFF
                tag = (tag shl 7) or (b and 0x7F)
            } while (b and 0x80 != 0)
        }
        var length = data[pos++].toInt() and 0xFF
        if (length and 0x80 != 0) {
            val count = length and 0x7F
            require(count in 1..3) { "DER uzunlugu desteklenmiyor" }
            length = 0
            repeat(count) { length = (length shl 8) or (data[pos++].toInt() and 0xFF) }
        }
        require(pos + length <= data.size) { "DER ogesi veriden uzun" }
        val value = data.copyOfRange(pos, pos + length)
        val children = if (first and 0x20 == 0) null else ArrayList<Asn1Node>().apply {
            var next = 0
            while (next < value.size) {
                val (child, end) = parse(value, next)
                add(child)
                next = end
            }
        }
        return Asn1Node(tag, first and 0x20 != 0, value, children) to pos + length
    }

    /** A two's-complement big-endian INTEGER or ENUMERATED. */
    fun parseInteger(bytes: ByteArray): Int = BigInteger(bytes).toInt()

    /** The integer under [tag] in an authorization list, read inside its explicit tag; null if absent. */
    fun findLong(tag: Int, items: List<Asn1Node>): Long? {
        val item = items.firstOrNull { it.tag == tag } ?: return null
        return BigInteger(item.children?.firstOrNull()?.value ?: item.value).toLong()
    }
}
