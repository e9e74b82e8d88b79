// Stand-in for library types that the seed only extends, implements or passes on: adapter and
// wrapper bases, the request handler base, and listener and value contracts (of these it calls only
// the key handled-callback).
package unnamed

abstract class AdapterRoot

interface WrapperSource

abstract class WrapperBase protected constructor(source: WrapperSource)

interface StreamMetadataRequester

abstract class RequestHandlerBase(requester: StreamMetadataRequester)

interface ItemObserver

/** Flutter's key event handled-callback: told whether the framework handled a key. */
fun interface KeyHandledCallback {
    fun respond(handled: Boolean)
}

interface LifecycleHook

interface LifecycleSource

interface HeldValue

interface PairOptions

interface PairHandle
