/*
 * Immutable set that keeps its elements twice: in order in elements for iteration and copying, and
 * in an open-addressed hash table for contains. The precomputed hashSeed is returned directly as
 * the hash code. The iterator lazily builds and caches a list view over elements.
 */
package unnamed;

import java.util.Iterator;

public final class HashedArraySet extends ImmutableSetBase {
    /**
     * Each slot is null or an element. contains stops at the first null slot, so the table needs
     * at least one empty slot to end a probe for an absent value.
     */
    public final transient Object[] table;
    public final transient int tableMask;
    public final transient Object[] elements;
    public final transient int hashSeed;
    public final transient int size;
    public static final Object[] EMPTY_ARRAY = new Object[0];
    /**
     * An empty table makes contains return false at once, without hashing.
     */
    public static final HashedArraySet EMPTY = new HashedArraySet(HashedArraySet.EMPTY_ARRAY, HashedArraySet.EMPTY_ARRAY, 0, 0, 0);

    public HashedArraySet(Object[] elements, Object[] table, int hashSeed, int tableMask, int size) {
        super(0);
        this.elements = elements;
        this.hashSeed = hashSeed;
        this.table = table;
        this.tableMask = tableMask;
        this.size = size;
    }

    public final boolean contains(Object obj) {
        if (obj != null && this.table.length != 0) {
            // Linear probing in the open-addressed table, starting at the smeared hash.
            int index = (int) (Integer.rotateLeft((int) (obj.hashCode() * -862048943L), 15) * 461845907L);
            while (true) {
                // Masking on each step wraps the probe back to the table's start after its last
                // slot.
                index &= this.tableMask;
                Object candidate = this.table[index];
                if (candidate == null) {
                    return false;
                }
                if (candidate.equals(obj)) {
                    return true;
                }
                index++;
            }
        }
        return false;
    }

    @Override // unnamed.ImmutableSetBase
    public final int copyIntoArray(Object[] array) {
        // Copies only the first size entries; the target must have room for size elements from
        // index 0.
        System.arraycopy(this.elements, 0, array, 0, this.size);
        return this.size;
    }

    @Override // unnamed.ImmutableSetBase
    public final Object[] backingArray() {
        return this.elements;
    }

    @Override // unnamed.ImmutableSetBase
    public final int backingEnd() {
        return this.size;
    }

    public final int hashCode() {
        return this.hashSeed;
    }

    @Override // unnamed.ImmutableSetBase
    public final int backingStart() {
        return 0;
    }

    public final Iterator iterator() {
        ImmutableListBase listView = this.cachedList;
        if (listView == null) {
            listView = ImmutableListBase.ofArray(this.size, this.elements);
            this.cachedList = listView;
        }
        return listView.listIterator(0);
    }

    public final int size() {
        return this.size;
    }
}
