// Stand-in for androidx.collection's shortened hash container and its helpers: the sorted hash and
// key arrays, the binary search over the hashes and the report of a concurrent change.
package unnamed


/** Keys kept in order of their hashes; size counts the slots in use. */
open class HashContainer(
    @JvmField var hashes: IntArray = IntArray(0),
    @JvmField var keys: Array<Any?> = arrayOfNulls(0),
    @JvmField var size: Int = 0,
)

/** Finds value among array[0, size); returns its index, or the complement of its insertion point. */
fun binarySearch(array: IntArray, size: Int, value: Int): Int {
    var lo = 0
    var hi = size - 1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        val midVal = array[mid]
        when {
            midVal < value -> lo = mid + 1
            midVal > value -> hi = mid - 1
            else -> return mid
        }
    }
    return lo.inv()
}

object ErrorReporter {
    /** The container changed while it was searched: throws ConcurrentModificationException. */
    fun report() {
        throw ConcurrentModificationException()
    }
}
