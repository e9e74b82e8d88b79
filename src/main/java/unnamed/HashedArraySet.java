package unnamed;

import java.util.Iterator;

public final class HashedArraySet extends ImmutableSetBase {
    public final transient Object[] table;
    public final transient int tableMask;
    public final transient Object[] elements;
    public final transient int hashSeed;
    public final transient int size;
    public static final Object[] EMPTY_ARRAY = new Object[0];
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
            int rotateLeft = (int) (Integer.rotateLeft((int) (obj.hashCode() * -862048943L), 15) * 461845907L);
            while (true) {
                rotateLeft &= this.tableMask;
                Object obj2 = this.table[rotateLeft];
                if (obj2 == null) {
                    return false;
                }
                if (obj2.equals(obj)) {
                    return true;
                }
                rotateLeft++;
            }
        }
        return false;
    }

    @Override // unnamed.ImmutableSetBase
    public final int copyIntoArray(Object[] objArr) {
        System.arraycopy(this.elements, 0, objArr, 0, this.size);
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
            Object[] objArr = this.elements;
            int i = this.size;
            listView = ImmutableListBase.ofArray(i, objArr);
            this.cachedList = listView;
        }
        return listView.listIterator(0);
    }

    public final int size() {
        return this.size;
    }
}
