// Stand-in for Guava's shortened immutable set base: a read-only set whose subclasses give contains,
// iterator and size, with the list view that iteration goes through.
package unnamed;

import java.util.AbstractSet;

public abstract class ImmutableSetBase extends AbstractSet<Object> {
    /** The list view that iteration goes through, made on first use. */
    public transient ImmutableListBase cachedList;

    public ImmutableSetBase(int unused) {
    }

    /** Copies the elements into the start of the array; returns their count. */
    public abstract int copyIntoArray(Object[] array);

    public Object[] backingArray() {
        return null;
    }

    public int backingStart() {
        throw new UnsupportedOperationException();
    }

    public int backingEnd() {
        throw new UnsupportedOperationException();
    }
}
