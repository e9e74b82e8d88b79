/*
 * Formats the byte at index as two lowercase hex digits; for example, -1 gives ff.
 */
package unnamed

object HexUtils {
    @JvmStatic
    fun formatHexByte(value: ByteArray, index: Int): String =
        String.format("%02x", value[index])
}
