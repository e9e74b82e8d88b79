// Stand-in for the FlutterFire pigeon utilities: deep equality and hashing of message fields (arrays by
// content, lists and maps deeply). The core plugin's copy behaves the same.
package unnamed

object AuthPigeonUtils {
    fun deepEquals(a: Any?, b: Any?): Boolean = when {
        a is ByteArray && b is ByteArray -> a.contentEquals(b)
        a is IntArray && b is IntArray -> a.contentEquals(b)
        a is LongArray && b is LongArray -> a.contentEquals(b)
        a is DoubleArray && b is DoubleArray -> a.contentEquals(b)
        a is Array<*> && b is Array<*> -> a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
        a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && deepEquals(v, b[k]) }
        else -> a == b
    }

    fun deepHash(value: Any?): Int = when (value) {
        null -> 0
        is ByteArray -> value.contentHashCode()
        is IntArray -> value.contentHashCode()
        is LongArray -> value.contentHashCode()
        is DoubleArray -> value.contentHashCode()
        is Array<*> -> value.fold(1) { acc, v -> 31 * acc + deepHash(v) }
        is List<*> -> value.fold(1) { acc, v -> 31 * acc + deepHash(v) }
        is Map<*, *> -> value.entries.sumOf { (k, v) -> deepHash(k) xor deepHash(v) }
        else -> value.hashCode()
    }
}

typealias CorePigeonUtils = AuthPigeonUtils
