/*
 * Checks small collection and buffer helpers against hand-built inputs. HashedArraySet is an
 * open-addressed hash table paired with its elements in insertion order. ImmutableEntrySet views a
 * map through a flat key, value array. HashContainer looks keys up in a sorted hash array.
 * ByteArraySlice is a bounded window onto a byte array, and ByteBufferUtil joins buffers and
 * frames chunks behind an 8-byte length-and-tag header. Each test builds the internal arrays
 * directly, so it fixes the layout those classes expect.
 */
package unnamed

import java.nio.ByteBuffer
import java.util.AbstractMap.SimpleEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CollectionsFragmentsTest {
    /** The slot HashedArraySet starts probing at. */
    private fun smear(o: Any) = (Integer.rotateLeft((o.hashCode() * -862048943L).toInt(), 15) * 461845907L).toInt()

    @Test
    fun hashedArraySetProbesItsTableAndIteratesItsElements() {
        // two keys that want slot 0 of a 4-slot table: the second lies one slot on
        val (x, y) = ('a'..'z').map { "$it" }.filter { smear(it) and 3 == 0 }.take(2)
        val table = arrayOfNulls<Any>(4).also { it[0] = x; it[1] = y }
        // The arguments are the elements in order, the table, the sum of element hash codes (Set's
        // hashCode), the mask 3 matching the 4-slot table, and the size 2.
        val set = HashedArraySet(arrayOf(x, y), table, x.hashCode() + y.hashCode(), 3, 2)
        assertTrue(set.contains(x) && set.contains(y))
        // A miss, a null and a lookup in EMPTY all return false.
        assertFalse(set.contains("zz") || set.contains(null) || HashedArraySet.EMPTY.contains(x))
        assertEquals(listOf(x, y), set.toList())
        val copy = arrayOfNulls<Any>(3)
        // copyIntoArray returns how many elements it wrote and leaves the rest of the array as it
        // was.
        assertEquals(2, set.copyIntoArray(copy))
        assertArrayEquals(arrayOf(x, y, null), copy)
        // Equality with setOf holds because the stored hash sum and the contents match.
        assertEquals(setOf(x, y), set)
    }

    @Test
    fun immutableEntrySetReadsTheMapAndListsItsEntry() {
        // The array holds keys and values alternately; the backing map is what contains checks
        // against.
        val set = ImmutableEntrySet(BackingMap(mapOf("k" to "v")), arrayOf("k", "v"))
        assertEquals(listOf(SimpleEntry("k", "v")), set.toList())
        assertTrue(set.contains(SimpleEntry("k", "v")))
        // An entry whose value differs, or is null, is not contained, and neither is a bare key.
        assertFalse(set.contains(SimpleEntry("k", "w")) || set.contains(SimpleEntry("k", null)) || set.contains("k"))
        val copy = arrayOfNulls<Any>(1)
        assertEquals(1, set.copyIntoArray(copy))
        assertEquals(SimpleEntry("k", "v"), copy[0])
        // the size follows the entries: two pairs, or none
        assertEquals(listOf(SimpleEntry("k", "v"), SimpleEntry("a", "b")), ImmutableEntrySet(BackingMap(mapOf("k" to "v", "a" to "b")), arrayOf("k", "v", "a", "b")).toList())
        // The size is half the array length: two pairs give two entries and an empty array gives
        // none.
        assertEquals(0, ImmutableEntrySet(BackingMap(emptyMap<Any, Any>()), arrayOf()).size)
    }

    @Test
    fun hashContainerLookupSearchesTheHashesThenTheEqualHashRun() {
        // Hashes must be sorted. indexOf binary-searches them for the hash, then walks the run of
        // equal hashes comparing keys.
        val c = HashContainer(intArrayOf(3, 5, 5, 7), arrayOf("a", "b", "c", "d"), 4)
        assertEquals(1, c.indexOf("b", 5))
        assertEquals(2, c.indexOf("c", 5))
        // "z" matches no key in the run of 5s, which ends before index 3, so it returns -(3) - 1 =
        // -4.
        assertEquals(-4, c.indexOf("z", 5))
        // Hash 4 would go at index 1, giving -(1) - 1 = -2.
        assertEquals(-2, c.indexOf("q", 4))
        // When every hash is equal, the key at the start of the run is still found, so the walk
        // covers both sides of the search hit.
        assertEquals(0, HashContainer(intArrayOf(5, 5, 5), arrayOf("a", "b", "c"), 3).indexOf("a", 5))
        assertEquals(-1, HashContainer().indexOf("a", 5))
        // a size past the arrays (a concurrent change) is reported
        assertThrows(ConcurrentModificationException::class.java) { HashContainer(size = 3).indexOf("a", 5) }
    }

    @Test
    fun byteArraySliceChecksItsWindowButUnsafeAccessDoesNot() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9)
        // The window starts at offset 2 and spans 5 bytes, so it sees 3 through 7.
        val slice = ByteArraySlice(bytes, 2, 5)
        assertEquals(3.toByte(), slice.byteAt(0))
        assertEquals(7.toByte(), slice.byteAt(4))
        assertEquals(5, slice.size())
        assertEquals("Index > length: 5, 5", assertThrows(ArrayIndexOutOfBoundsException::class.java) { slice.byteAt(5) }.message)
        assertEquals("Index < 0: -1", assertThrows(ArrayIndexOutOfBoundsException::class.java) { slice.byteAt(-1) }.message)
        // unsafeByteAt skips the window check and reads bytes[2 + 5], which is 8.
        assertEquals(8.toByte(), slice.unsafeByteAt(5))
        val dst = ByteArray(3)
        slice.copyTo(dst, 3)
        assertArrayEquals(byteArrayOf(3, 4, 5), dst)
        // Offset 5 plus length 10 exceeds the 9 bytes, so construction throws.
        assertThrows(IndexOutOfBoundsException::class.java) { ByteArraySlice(bytes, 5, 10) }
    }

    @Test
    fun byteBufferUtilConcatenatesAndFramesWithAnEightByteHeader() {
        // The read position of a is 1, so only 2 and 3 are taken from it; concat consumes it to
        // empty and returns the joined buffer at position 0.
        val a = ByteBuffer.wrap(byteArrayOf(1, 2, 3)).apply { position(1) }
        val joined = ByteBufferUtil.concat(a, ByteBuffer.wrap(byteArrayOf(4)))
        assertEquals(0, joined.position())
        assertArrayEquals(byteArrayOf(2, 3, 4), ByteArray(joined.remaining()).also { joined.get(it) })
        assertEquals(0, a.remaining())

        // The frame is a 4-byte total length, a 4-byte tag, then the chunks: 8 + 10 + 6 = 24, and
        // the length counts the header too.
        val framed = ByteBufferUtil.frameChunks("DATA", listOf(ByteBuffer.allocate(10), ByteBuffer.wrap(ByteArray(6) { 9 })))
        assertEquals(0, framed.position())
        assertEquals(24, framed.remaining())
        assertEquals(24, framed.getInt(0))
        assertEquals("DATA", String(framed.array(), 4, 4))
        assertEquals(9.toByte(), framed.get(23))

        // Only the first four characters of the tag are written, so "ABCDE" becomes "ABCD" and the
        // frame is 8 + 1 = 9 bytes.
        val single = ByteBufferUtil.frameBuffer("ABCDE", ByteBuffer.wrap(byteArrayOf(7)))
        assertEquals(9, single.getInt(0))
        assertEquals("ABCD", String(single.array(), 4, 4))
        assertEquals(7.toByte(), single.get(8))
    }
}
