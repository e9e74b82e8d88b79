/*
 * Picks one of many bodies by kind, so a single one-argument callback class can serve many uses,
 * each with its own target. Each branch casts target and the argument to the types it needs. It
 * then forwards them to a helper, completes, fails or cancels a waiting result, queues the
 * argument, starts a Firebase auth call or builds a graph. A kind that does not fit the target's
 * real type fails with ClassCastException at the first cast.
 */
package unnamed

import android.content.Context
import android.content.Intent

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.firebase.auth.FirebaseAuth

import java.lang.reflect.Constructor
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

import kotlin.collections.AbstractCollection
import kotlin.collections.AbstractMap
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KClass
import kotlin.reflect.KTypeProjection
import kotlin.reflect.KVariance

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ReceiveChannel

// Tek bir Function1 sınıfı; kind değerine göre hedef nesne üzerinde farklı gövdeleri çalıştırır.
class LambdaDispatcher(val target: Any, val kind: Int) : Function1<Any?, Any?> {
    /**
     * Kinds 0 to 26 are matched exactly, and every other value, negatives included, goes to the
     * graph-building else branch. Side-effect branches return Unit so every call yields a value.
     */
    override operator fun invoke(p: Any?): Any? = when (kind) {
        0 -> if (p === target as AbstractCollection<*>) "(this Collection)" else p.toString()
        1 -> {
            val map = target as AbstractMap<*, *>
            val entry = p as Map.Entry<*, *>
            (if (entry.key === map) "(this Map)" else entry.key.toString()) + "=" +
                (if (entry.value === map) "(this Map)" else entry.value.toString())
        }
        2 -> {
            val cause = p as Throwable?
            (target as ReceiveChannel<*>).cancel(
                cause?.let { it as? CancellationException ?: kotlinx.coroutines.CancellationException("Channel was consumed, consumer had failed", it) },
            )
            Unit
        }
        3 -> (p as KeyedEntry).key == target as EntryKey
        4 -> (target as ValueMapper).transform.invoke(p, null)
        5 -> {
            val completer = target as ResultCompleter
            val t = p as Throwable?
            if (t != null) {
                if (t is CancellationException) completer.setCancelled() else completer.setException(t)
            } else {
                completer.set(null)
            }
            Unit
        }
        6 -> ((target as Constructor<*>).newInstance() as Throwable).also { it.initCause(p as Throwable?) }
        7 -> {
            val change = target as ProfileChange
            val user = p as AuthUser
            // Both values and their changed flags are copied, and a null photoUri stays null
            // instead of becoming a string.
            val request = ProfileUpdateRequest(
                change.displayName,
                change.photoUri?.toString(),
                change.displayNameChanged,
                change.photoUriChanged
            )
            val auth: FirebaseAuth = CommonUtils.authFor(user.app)
            val listener = AuthResultListener(auth, 1)
            val api = auth.e
            val app = auth.a
            val call: AuthApiCall = UpdateProfileCall(request)
            call.withApp(app)
            call.user = user
            call.listener = listener
            call.failureListener = listener
            api.execute(call)
        }
        8 -> {
            val spec = target as CredentialSpec
            val user = p as AuthUser
            val auth: FirebaseAuth = CommonUtils.authFor(user.app)
            // The spec is copied field by field, so the call gets its own CredentialSpec instance.
            val copy = CredentialSpec(spec.email, spec.password, spec.link, spec.state, spec.forLinking)
            val listener = AuthResultListener(auth, 1)
            val api = auth.e
            val app = auth.a
            AuthChecks.verify()
            val call: AuthApiCall = CredentialCall(copy, 1)
            call.withApp(app)
            call.user = user
            call.listener = listener
            call.failureListener = listener
            api.execute(call)
        }
        9 -> {
            val future = target as CompletableFuture<Any?>
            val t = p as Throwable?
            if (t == null) future.complete(Unit) else future.completeExceptionally(t)
            Unit
        }
        10 -> {
            p as Void?
            (target as PendingRequest).result
        }
        11 -> (target as MatchGroupCollection)[p as Int]
        12 -> {
            val i = p as Int
            val owner = target as SessionOwner
            val session = owner.session
            // A refresh happens only when a session exists and matches the given index; otherwise
            // this does nothing.
            if (session != null && session.matches(i)) session.refresh()
            Unit
        }
        13 -> (target as ByteArray)[p as Int]
        14 -> {
            (target as EventBuffer).queue.add(p)
            Unit
        }
        15 -> {
            // The throwable is ignored, so the deferred completes with Unit whether the job failed
            // or not.
            p as Throwable?
            (target as CompletableDeferred<Unit>).complete(Unit)
            Unit
        }
        16 -> {
            // As in kind 15, completion is signalled even on failure.
            p as Throwable?
            (target as CompletionHolder).done.complete(Unit)
            Unit
        }
        17 -> {
            val source = target as EventSource
            val event = p as WrapperSource
            val buffer = source.buffer
            // trySend never suspends. If the channel cannot take the wrapper, the event is dropped
            // and the branch still returns Unit.
            val wrapped = EventWrapper(event)
            buffer.channel.trySend(wrapped).isSuccess
            Unit
        }
        18 -> {
            (target as EventBuffer).queue.add(p)
            Unit
        }
        19 -> (target as Array<*>).contains(p)
        20 -> (target as Collection<*>).contains(p)
        21 -> {
            p as Throwable?
            (target as CancellationTokenSource).cancel()
            Unit
        }
        22 -> {
            (target as ArrayList<String?>).add(p as String?)
            Unit
        }
        23 -> {
            p as Throwable?
            val tracker = target as JobTracker
            // This is cleared whatever the cause, so a finished or failed job no longer counts as
            // active.
            tracker.activeJob = null
            Unit
        }
        24 -> {
            target as TypeReference
            val projection = p as KTypeProjection
            val type = projection.type
            // a primitive classifier is named by its wrapper class, as in TypeReference's own asString(true)
            val text = if (type is TypeReference) {
                val java = (type.classifier as? KClass<*>)?.java
                val plain = type.toString().removeSuffix(" (Kotlin reflection is not available)")
                if (java != null && java.isPrimitive) java.kotlin.javaObjectType.name + plain.removePrefix(java.name) else plain
            } else {
                type.toString()
            }
            when (projection.variance) {
                null -> "*"
                KVariance.INVARIANT -> text
                KVariance.IN -> "in $text"
                KVariance.OUT -> "out $text"
            }
        }
        // This yields the short string of the activity that would handle the intent, or null when
        // none resolves.
        25 -> (target as Context).let { context -> (p as Intent).resolveActivity(context.getPackageManager())?.toShortString() }
        26 -> {
            // The config is only checked by the cast, and the session held in target is returned
            // as it is.
            p as GraphConfig
            target as GraphSession
        }
        else -> {
            val provider = target as GraphProvider
            val config = p as GraphConfig
            val factory = provider.factory
            // The closed check and the create run inside one synchronized block on factory.lock.
            synchronized(factory.lock) {
                if (factory.closed) {
                    throw IllegalStateException("Check failed.")
                }
                val counter = GraphName.counter
                // The suffix is the value incrementAndGet returns for GraphName.counter; if it
                // returns 4, the name is CameraGraph-4.
                val name = "CameraGraph-" + NameCounter.updater.incrementAndGet(counter)
                factory.create(config, GraphName(name))
            }
        }
    }
}
