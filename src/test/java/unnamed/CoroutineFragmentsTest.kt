/*
 * Runs suspending classes written as explicit continuation state machines and checks that they
 * keep their promises across real suspensions. Locks must be released on every outcome, results
 * must reach the state object they were built for, and failures must propagate or be swallowed
 * only where asked. Other tests cover a one-shot request applier, a creation gate holding a mutex
 * between two calls, a waiter bounded by a timeout, flow collection dispatched by variant number,
 * and an object that registers a callback when first touched.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: on a plain JVM the coroutines library probes android.os.Build, which breaks later sandboxes. */
@RunWith(RobolectricTestRunner::class)
class CoroutineFragmentsTest {
    @Test
    fun continuationsResumeTheirOwnersAfterRealSuspensions() = runBlocking(Dispatchers.Default) {
        // Five coroutines on Dispatchers.Default each read count, suspend for 10 ms, then write it
        // back plus one. Only if LockOwner holds the mutex across the delay does count reach 5
        // rather than losing updates.
        val mutex = Mutex()
        var count = 0
        (1..5).map {
            async { LockOwner(mutex) { val v = count; delay(10); count = v + 1 }.run() }
        }.awaitAll()
        assertEquals(5, count)
        // The lock is released whether the block fails after a suspension or before any, so the
        // mutex ends up unlocked.
        assertThrows(IllegalStateException::class.java) { runBlocking { LockOwner(mutex) { delay(1); error("late") }.run() } }
        assertThrows(IllegalStateException::class.java) { runBlocking { LockOwner(mutex) { error("early") }.run() } }
        assertFalse(mutex.isLocked)

        // The result computed after suspending, 21 * 2 = 42, lands in the CallState passed in.
        assertEquals(42, (CallHost { delay(10); it as Int * 2 }.call(CallState(21)) as CallState).output)
        assertThrows(ArithmeticException::class.java) { runBlocking { CallHost { delay(1); 1 / (it as Int) }.call(CallState(0)) } }

        // With true the failure is swallowed and null returned, and with false it is rethrown.
        val failing = GuardedCaller { delay(1); throw ArithmeticException() }
        assertNull(failing.call(true))
        assertThrows(ArithmeticException::class.java) { runBlocking { failing.call(false) } }
        assertEquals("ok", GuardedCaller { delay(1); "ok" }.call(false))

        val store = Store()
        // All three items reach the store, the count is returned, and the store is closed at the
        // end.
        assertEquals(3, SuspendStateMachine().copy(listOf("a", "b", "c"), store, 5, true))
        assertEquals(listOf("a", "b", "c"), store.items)
        assertTrue(store.closed)
    }

    @Test
    fun applyRequestLambdaAppliesOnceOnItsReceiver() = runBlocking {
        val applied = ArrayList<Pair<RequestController, Long?>>()
        val scope = object : RequestScope {
            override fun applyRequest(controller: RequestController, timeoutMs: Long?) { applied.add(controller to timeoutMs) }
        }
        val controller = RequestController()
        @Suppress("UNCHECKED_CAST")
        val lambda = ApplyRequestLambda(controller, 250, null) as suspend RequestScope.() -> Any?
        assertEquals(Unit, scope.lambda())
        assertEquals(listOf(controller to 250L), applied)
        assertThrows(IllegalStateException::class.java) {
            // Resuming with a failure rethrows it and applies nothing, so applied still holds a
            // single call.
            ApplyRequestLambda(controller, 1, null).invokeSuspend(Result.failure(IllegalStateException()))
        }
        assertEquals(1, applied.size)
    }

    @Test
    fun creationGateHoldsTheLockFromBeginToFinishOnce() = runBlocking {
        val host = MutexHolder()
        val gate = CreationGate(host)
        // beginCreation locks the host's mutex and marks CREATING; finishCreation unlocks it and
        // marks CREATED.
        gate.beginCreation()
        assertEquals(CreationState.CREATING, gate.state.value)
        assertTrue(host.mutex.isLocked)
        gate.finishCreation()
        assertEquals(CreationState.CREATED, gate.state.value)
        assertFalse(host.mutex.isLocked)
        // Once CREATED, a later begin takes no lock, so the gate works only once.
        gate.beginCreation()
        assertFalse(host.mutex.isLocked)
        gate.finishCreation()
        assertEquals(CreationState.CREATED, gate.state.value)
    }

    @Test
    fun timeoutWaiterGetsAValueInTimeOrGivesUp() = runBlocking {
        val values = flow { delay(100); emit("v") }
        val waiter = TimeoutWaiter<String>(ScopeParams(DispatcherHolder(Dispatchers.Default), Job(), values), "wait")
        // The flow emits after 100 ms, well within 2000. 50 ms is shorter than that delay, so the
        // second wait gives up and leaves nothing pending.
        assertTrue(waiter.awaitWithTimeout(2000))
        assertFalse(waiter.awaitWithTimeout(50))
        assertTrue(waiter.pending.isEmpty())
        waiter.close()
    }

    @Test
    fun flowCollectLambdaCollectsEachVariantIntoTheSession() = runBlocking {
        val handle = SessionHandle()
        val owner = SessionController(SessionEvents(flowOf("p1", "p2"), flowOf("s1")), StateSource(flowOf("st")), handle)
        // Variant 0 collects the primary events, variant 1 the secondary ones, and variant 2 the
        // state, paired with the session handle.
        for (variant in 0..2) FlowCollectLambda(owner, variant).run()
        assertEquals(listOf(0 to "p1", 0 to "p2", 1 to "s1", 2 to (handle to "st")), owner.received)

        val idle = SessionController(owner.events, StateSource(flowOf("st")), null)
        // With no handle, variant 2 collects nothing.
        FlowCollectLambda(idle, 2).run()
        assertTrue(idle.received.isEmpty())
    }

    @Test
    fun allHolderRegistersTheCallbackThatFillsIt() {
        val registry = Registrar.shared.registry
        val before = registry.adapters.size
        // Calling hashCode on the object initializes it, and that initialization registers exactly
        // one adapter.
        AllHolder.hashCode()
        assertEquals(before + 1, registry.adapters.size)
        val values = AllValues(mapOf("flag" to true))
        // Delivering values through the registry stores that same instance in AllHolder.all.
        registry.deliver(values)
        assertSame(values, AllHolder.all)
    }
}
