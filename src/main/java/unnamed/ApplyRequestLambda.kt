/*
 * Two-argument suspend lambda that calls applyRequest on a RequestScope receiver, using a fixed
 * controller and timeout. invoke builds a fresh instance through create, which stores the scope in
 * session, and then runs invokeSuspend directly; that never suspends and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class ApplyRequestLambda(
    val controller: RequestController,
    val timeoutMs: Long?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    var session: Any? = null

    /**
     * Each call gets its own instance, so session is never shared between invocations.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val lambda = ApplyRequestLambda(controller, timeoutMs, completion as Continuation<Any?>)
        lambda.session = value
        return lambda
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as RequestScope, p2 as Continuation<*>) as ApplyRequestLambda)
            .invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result is rethrown before any request is applied.
        result.getOrThrow()
        (session as RequestScope).applyRequest(controller, timeoutMs)
        return Unit
    }
}
