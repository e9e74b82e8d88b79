// Stand-in for Guava's shortened immutable collection pieces: the list base, the entry list view
// and the map the entry set reads (the set base is ImmutableSetBase.java).
package unnamed

import java.util.AbstractMap

/** A read-only list. */
abstract class ImmutableListBase : java.util.AbstractList<Any?>() {
    open fun copyIntoArray(array: Array<Any?>): Int {
        for (i in 0 until size) array[i] = get(i)
        return size
    }

    companion object {
        /** A read-only view of array[0, size). */
        @JvmStatic
        fun ofArray(size: Int, array: Array<Any?>): ImmutableListBase = object : ImmutableListBase() {
            override val size get() = size

            override fun get(index: Int): Any? {
                if (index !in 0 until size) throw IndexOutOfBoundsException("index $index, size $size")
                return array[index]
            }
        }
    }
}

/** The entries of an entry set as a list: entries holds keys and values alternately. */
class EntrySetAsList(private val set: ImmutableEntrySet) : ImmutableListBase() {
    override val size get() = set.size

    override fun get(index: Int): Any? {
        if (index !in 0 until size) throw IndexOutOfBoundsException("index $index, size $size")
        return AbstractMap.SimpleImmutableEntry(set.entries[2 * index], set.entries[2 * index + 1])
    }
}

class BackingMap(private val map: Map<*, *>) {
    fun get(key: Any?): Any? = map[key]
}
