/*
 * Read-only set of map entries. Membership checks go straight to the BackingMap, while iteration
 * and array copying go through an EntrySetAsList view that is created on first use and kept in
 * cachedList.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class ImmutableEntrySet extends ImmutableSetBase {

  public final transient BackingMap map;
  public final transient Object[] entries;
  public final transient int size;

  public ImmutableEntrySet(BackingMap backingMap, Object[] array) {
    super(1);
    this.map = backingMap;
    this.entries = array;
    this.size = array.length / 2;
  }

  @Override
  public final int copyIntoArray(Object[] array) {
    // Creates the list view only once; iterator below reuses the same cached instance.
    ImmutableListBase list = this.cachedList;
    if (list == null) {
      list = new EntrySetAsList(this);
      this.cachedList = list;
    }
    return list.copyIntoArray(array);
  }

  @Override
  public final boolean contains(Object obj) {
    if (obj instanceof Map.Entry) {
      Map.Entry entry = (Map.Entry) obj;
      Object key = entry.getKey();
      Object value = entry.getValue();
      // An entry counts only if its value is non-null and equals the map's value for that key, so
      // null values never match.
      if (value != null && value.equals(this.map.get(key))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public final Iterator iterator() {
    ImmutableListBase list = this.cachedList;
    if (list == null) {
      list = new EntrySetAsList(this);
      this.cachedList = list;
    }
    return list.listIterator(0);
  }

  @Override
  public final int size() {
    return this.size;
  }
}
