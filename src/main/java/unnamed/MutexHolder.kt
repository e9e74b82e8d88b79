/*
 * Owns one coroutine Mutex, created with the holder and never reassigned.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class MutexHolder {
  val mutex: Mutex = Mutex()
}
