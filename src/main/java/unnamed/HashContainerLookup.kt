/*
 * Looks up a key by binary search over the sorted hashes, then scans the run of neighbouring
 * entries that share the same hash.
 */
package unnamed

/**
 * Finds [element] among the entries whose hash equals [hash]. Returns its index, or the
 * bitwise complement of the insertion point when it is absent.
 */
public fun HashContainer.indexOf(element: Any?, hash: Int): Int {
  val n = size
  // An empty container returns -1, the complement of insertion point 0.
  if (n == 0) {
    return -1
  }

  val index: Int
  try {
    index = binarySearch(hashes, n, hash)
  } catch (e: IndexOutOfBoundsException) {
    // An IndexOutOfBoundsException from the search is reported as a ConcurrentModificationException.
    ErrorReporter.report()
    return 0
  }

  if (index < 0 || element == keys[index]) {
    return index
  }

  var end = index + 1
  while (end < n && hashes[end] == hash) {
    if (element == keys[end]) {
      return end
    }
    end++
  }

  var i = index - 1
  while (i >= 0 && hashes[i] == hash) {
    if (element == keys[i]) {
      return i
    }
    i--
  }

  // e.g. with hashes [3,5,5,7] and an absent key of hash 5, the forward scan ends at 3, so the
  // result is -4.
  return end.inv()
}
