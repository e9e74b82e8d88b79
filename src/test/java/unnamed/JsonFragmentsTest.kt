/*
 * Tests the JSON tree types, the access checker and three small text helpers with plain JUnit and
 * no Android runtime. The shared tree is built from a linked map, so its members keep insertion
 * order and the serialized text can be compared exactly.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonFragmentsTest {
    class Holder {
        @JvmField val open = 1
    }

    /**
     * The list holds a real null element, which must come back as the JSON literal null rather
     * than being dropped.
     */
    private val tree = JsonMap(linkedMapOf("a" to JsonScalar(1), "b" to JsonList(listOf(JsonScalar("x\"y"), JsonScalar(true), null))))

    @Test
    fun jsonValueWritesItselfAndConvertsToItsKind() {
        // Output is compact, the embedded quote is escaped as \", and the null element is written
        // as null.
        assertEquals("{\"a\":1,\"b\":[\"x\\\"y\",true,null]}", tree.toString())
        assertSame(tree, tree.getAsJsonObject())
        // A conversion to the wrong kind throws IllegalStateException, and the message appends the
        // value's own serialization, so the expected text is built from tree itself.
        assertEquals("Not a JSON Array: $tree", assertThrows(IllegalStateException::class.java) { tree.getAsJsonArray() }.message)
        assertThrows(IllegalStateException::class.java) { tree.getAsJsonPrimitive() }
        assertThrows(IllegalStateException::class.java) { JsonScalar(1).getAsJsonObject() }
        assertEquals("JsonMap", assertThrows(UnsupportedOperationException::class.java) { tree.getAsInt() }.message)

        val b = tree.members["b"]!!.getAsJsonArray()
        assertEquals("x\"y", b.elements[0]!!.getAsJsonPrimitive().getAsString())
        assertTrue(b.elements[1]!!.getAsBoolean())
        assertEquals(12, JsonScalar("12").getAsInt())
        assertTrue(JsonScalar("true").getAsBoolean())
        assertEquals("1.5", JsonScalar(1.5).getAsString())
    }

    @Test
    fun accessCheckerAsksTheRuntime() {
        assertTrue(AccessChecker.instance is ReflectiveAccessChecker)
        assertFalse(AccessChecker.instance.canAccess("x", String::class.java.getDeclaredField("value")))
        assertTrue(AccessChecker.instance.canAccess(Holder(), Holder::class.java.getField("open")))
    }

    @Test
    fun textHelpersFilterFormatAndCompare() {
        assertTrue(PrefixFilter("log_").accept(null, "log_1.txt"))
        assertFalse(PrefixFilter("log_").accept(null, "x_log_1.txt"))
        // formatHexByte reads only the byte at the given index as unsigned: -1 becomes ff and 10
        // becomes 0a.
        assertEquals("ff", HexUtils.formatHexByte(byteArrayOf(-1, 10), 0))
        assertEquals("0a", HexUtils.formatHexByte(byteArrayOf(-1, 10), 1))
        assertEquals("TimestampNs(value=5)", TimestampNs(5).toString())
        assertEquals(TimestampNs(5), TimestampNs(5))
        assertEquals(TimestampNs(5).hashCode(), TimestampNs(5).hashCode())
        assertFalse(TimestampNs(5) == TimestampNs(6))
    }
}
