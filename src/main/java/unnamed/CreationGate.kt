/*
 * Serializes a one-time creation. beginCreation takes the host mutex and keeps it only if it moves
 * the state from PENDING to CREATING. finishCreation sets CREATED and releases that held lock.
 */
package unnamed

class CreationGate(val host: MutexHolder) {
    val state: AtomicCell = AtomicFlags.make(CreationState.PENDING)

    suspend fun beginCreation() {
        host.mutex.lock()
        // only the caller that moves PENDING to CREATING keeps the lock
        if (!state.compareAndSet(CreationState.PENDING, CreationState.CREATING)) {
            host.mutex.unlock()
        }
    }

    fun finishCreation() {
        // Only the caller that saw CREATING owns the lock, so any other finish leaves the mutex
        // alone.
        val previous = AtomicCell.updater.getAndSet(state, CreationState.CREATED)
        if (previous === CreationState.CREATING) {
            host.mutex.unlock()
        }
    }
}
