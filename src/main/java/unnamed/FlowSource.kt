/*
 * Exposes a flow and a suspending collect that applies a transform.
 */
package unnamed

import kotlinx.coroutines.flow.Flow

interface FlowSource {
  fun flow(): Flow<Any?>

  suspend fun collectWith(transform: suspend (Any?) -> Any?): Any?
}
