// Stand-in for the objects that shrunk library lambdas capture, as LambdaDispatcher's branches use
// them: keyed entries, value mappers, pending requests, refreshable sessions, event buffers and
// channels, completion holders and job trackers. Called members only.
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

class EntryKey

class KeyedEntry(val key: Any?)

class ValueMapper(val transform: (Any?, Any?) -> Any?)

class PendingRequest(var result: Any? = null)

/** A session that refreshes itself when its index is asked for. */
class IndexedSession(private val index: Int) {
    var refreshes = 0

    fun matches(index: Int) = index == this.index

    fun refresh() {
        refreshes++
    }
}

class SessionOwner(var session: IndexedSession? = null)

class EventBuffer {
    val queue = ArrayDeque<Any?>()
    val channel = Channel<Any?>(Channel.UNLIMITED)
}

class EventSource(val buffer: EventBuffer)

class CompletionHolder {
    val done = CompletableDeferred<Unit>()
}

class JobTracker {
    var activeJob: Job? = null
}
