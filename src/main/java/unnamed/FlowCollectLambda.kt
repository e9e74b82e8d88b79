/*
 * Runs one of three suspending collections chosen by variant. Variants 0 and 1 collect the owner's
 * primary or secondary event flow into a SessionEventCollector tagged with the same number. Any
 * other value reads the state source and session together under the owner's lock, then collects
 * states into a StateCollector.
 */
package unnamed

import kotlin.jvm.internal.Ref

class FlowCollectLambda(private val owner: SessionController, private val variant: Int) {

    suspend fun run() {
        when (variant) {
            0 -> {
                val flow = (owner.events as SessionEvents).primaryFlow
                flow.collect(SessionEventCollector(owner, 0))
            }
            1 -> {
                val flow = (owner.events as SessionEvents).secondaryFlow
                flow.collect(SessionEventCollector(owner, 1))
            }
            else -> {
                // The session goes into a shared ref so that StateCollector receives the same
                // holder rather than a copied value.
                val handleRef = Ref.ObjectRef<SessionHandle?>()
                val source: StateSource?
                val handle: SessionHandle?

                synchronized(owner.lock) {
                    source = owner.stateSource
                    handleRef.element = owner.session
                    handle = handleRef.element
                }
                // If either value was null when read under the lock, nothing is collected and run
                // returns at once.
                if (source != null && handle != null) {
                    source.states.collect(StateCollector(handleRef, owner))
                }
            }
        }
    }
}
