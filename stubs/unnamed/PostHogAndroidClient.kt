// Stand-in for the shortened analytics Android client (cs1) and its collaborators: config, store,
// API sink, event and log queues, flags, session, push sync and exception steps. No network: the API
// sink keeps what it is sent, and serves the flags a test or run puts on its server map.
package unnamed

import android.util.Log
import com.posthog.PostHogEvent
import com.posthog.PostHogEventName
import com.posthog.PostHogOnFeatureFlags
import com.posthog.internal.PostHogDateProvider
import com.posthog.internal.PostHogDeviceDateProvider
import com.posthog.internal.PostHogMemoryPreferences
import com.posthog.internal.PostHogPreferences
import com.posthog.internal.PostHogQueueInterface
import com.posthog.internal.PostHogSessionManager
import com.posthog.internal.PostHogThreadFactory
import com.posthog.surveys.PostHogSurveysConfig
import java.util.ArrayDeque
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

private fun worker(name: String): ExecutorService = Executors.newSingleThreadExecutor(PostHogThreadFactory(name))

/** The shared client. */
class cs1 : zt1 {
    companion object {
        @JvmField val c0 = cs1()
        /** Project tokens that have a set-up client. */
        @JvmField val d0: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** A copy whose values are JSON-friendly: anything but text, numbers, booleans, maps and lists becomes text. */
        @JvmStatic fun s(map: Map<String, Any?>): Map<String, Any?> =
            map.mapValues { (_, v) -> if (v == null || v is String || v is Number || v is Boolean || v is Map<*, *> || v is List<*>) v else v.toString() }
    }

    @JvmField @Volatile var a = false
    @JvmField val b = Any()
    @JvmField val c = Any()
    @JvmField var d: ft1? = null
    @JvmField var e: pv1? = null
    @JvmField val f = tu()
    @JvmField var F = false
    @JvmField var G: pv1? = null
    @JvmField var H: ov1? = null
    @JvmField var I: kv1? = null
    @JvmField var J: String? = null
    /** Flag values already reported as called, per key. */
    @JvmField val O: MutableMap<String, MutableList<Any?>> = ConcurrentHashMap()
    @JvmField val p = worker("PostHogQueueThread")
    @JvmField var P: String? = null
    @JvmField val q = worker("PostHogReplayQueueThread")
    @JvmField val r = worker("PostHogLogsThread")
    @JvmField val s = worker("PostHogFeatureFlagsThread")
    @JvmField val t = worker("PostHogSendCachedEventsThread")
    @JvmField val u = worker("PostHogPushThread")
    @JvmField var R = false
    @JvmField var S: Any? = null
    @JvmField var T: tt1? = null
    @JvmField var U = false
    @JvmField var v = true
    @JvmField var V = false
    @JvmField val w = Any()
    @JvmField var W: PostHogOnFeatureFlags? = null
    @JvmField var X: MutableMap<String, Any?>? = null
    @JvmField val y = Any()
    @JvmField val z = Any()
    @JvmField var Z = false
    @JvmField val A = Any()
    @JvmField val C = Any()
    @JvmField val D = Any()
    @JvmField var E: Any? = null

    fun b() {
        e?.flush()
        H?.flush()
    }

    fun c(): tu = d?.c() ?: f

    fun e(): Boolean {
        if (!a) d?.G?.e("Setup isn't called.")
        return a && d != null
    }

    /** Opted out. */
    fun I(): Boolean = d?.b ?: false

    fun p(): Boolean = R && hx1.b() != null

    fun B(): xv1? = d?.T

    /** Session active. */
    override fun d(): Boolean = hx1.b() != null

    /** Session replay active. */
    override fun i(): Boolean = R && d()

    /** A screen view: remembers the screen name and captures it. */
    override fun l(s: String?, s2: String?, s3: String?, map: Map<String, Any?>?) {
        J = s
        q("\$screen", s2, (map ?: emptyMap()) + ("\$screen_name" to s), null, null, null, s3)
    }

    override fun n(event: String, distinctId: String?, properties: Map<String, Any>?, userProperties: Map<String, Any?>?, userPropertiesSetOnce: Map<String, Any?>?, date: Date?) =
        q(event, distinctId, properties, userProperties, userPropertiesSetOnce, date, null)

    /** Captures one event onto the batch queue. */
    fun q(event: String, distinctId: String?, props: Map<String, Any?>?, set: Map<String, Any?>?, setOnce: Map<String, Any?>?, ts: Date?, personKey: String?) {
        if (!e() || I()) return
        val properties = LinkedHashMap<String, Any>()
        props?.forEach { (k, value) -> if (value != null) properties[k] = value }
        if (set != null) properties["\$set"] = set
        if (setOnce != null) properties["\$set_once"] = setOnce
        (c().b(null, "groups") as? Map<*, *>)?.let { properties["\$groups"] = it }
        hx1.b()?.let { properties["\$session_id"] = it.toString() }
        e?.add(PostHogEvent(event = event, distinctId = distinctId ?: y(), properties = properties, timestamp = ts ?: Date()))
        if (personKey != null) synchronized(C) { P = personKey }
    }

    fun w(): String = synchronized(y) {
        c().b(null, "anonymousId") as? String ?: UUID.randomUUID().toString().also { c().a(it, "anonymousId") }
    }

    fun y(): String = c().b(null, "distinctId") as? String ?: w()

    fun F(startSession: Boolean, replay: Boolean, active: Boolean) {
        if (startSession) hx1.d()
    }

    /** Loads the persisted opt-out into the config. */
    fun J(ft: ft1, store: tu?) {
        (store?.b(null, "opt-out") as? Boolean)?.let { ft.b = it }
    }

    fun K(callback: PostHogOnFeatureFlags?) {
        callback?.loaded()
    }

    fun k(ft: ft1): Boolean = H != null

    fun L(ft: ft1, flags: xv1?, force: Boolean) {
        if (flags != null) Q(ft.n)
    }

    fun m(ft: ft1) {
        w()
    }

    /** A key for one person-properties call; null (and the message logged) when it repeats the last one. */
    fun M(distinctId: String, set: Map<String, Any?>?, setOnce: Map<String, Any?>?, message: String): String? {
        val key = listOf(distinctId, set, setOnce).toString()
        synchronized(C) {
            if (key == P) {
                S(message)
                return null
            }
        }
        return key
    }

    fun N(ft: ft1) {
    }

    fun Q(callback: PostHogOnFeatureFlags?) {
        val flags = B() ?: return
        w74.b(qv1(flags, W, callback, y(), w(), c().b(null, "groups") as? Map<*, *>), flags.c)
    }

    /** Person processing: turned on (and persisted) by the first call that needs it. */
    fun R(reason: String, quiet: Boolean): Boolean {
        synchronized(y) {
            if (!U) {
                c().a(true, "personProcessingEnabled")
                U = true
            }
        }
        return true
    }

    fun S(message: String) {
        d?.G?.e(message)
    }

    /** Reports a flag as called, once per key and value. */
    fun U(key: String, value: Any?, sendEvent: Boolean?) {
        if (sendEvent == false) return
        val seen = O.getOrPut(key) { mutableListOf() }
        synchronized(seen) {
            if (value in seen) return
            seen.add(value)
        }
        q(PostHogEventName.FEATURE_FLAG_CALLED.event, null, mapOf("\$feature_flag" to key, "\$feature_flag_response" to value), null, null, null, null)
    }

    fun v() {
        hx1.a()
    }

    fun x() {
    }

    /** Person properties kept for flag evaluation. */
    fun X(properties: Map<String, Any?>) {
        synchronized(w) {
            X = (X ?: LinkedHashMap()).apply { putAll(properties) }
        }
    }

    /** A flag's value: the variant, else whether it is on, else the default. */
    fun z(key: String, default: Any?, sendEvent: Boolean): Any? {
        val result = B()?.let { wt1.b(it, key) }
        val value = result?.c ?: result?.b ?: default
        if (sendEvent) U(key, value, true)
        return value
    }

    fun Z() {
    }

    /** Stops the integrations and ends the session. */
    fun c0() {
        hx1.a()
    }
}

/** The client's capture surface. */
interface zt1 {
    fun d(): Boolean
    fun i(): Boolean
    fun l(s: String?, s2: String?, s3: String?, map: Map<String, Any?>?)
    fun n(event: String, distinctId: String?, properties: Map<String, Any>?, userProperties: Map<String, Any?>?, userPropertiesSetOnce: Map<String, Any?>?, date: Date?)

    companion object {
        /** n with defaults: mask bits 2, 4, 8, 16, 32 drop distinctId, properties, set, setOnce, date. */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun j(z: zt1, event: String, distinctId: String?, properties: Map<String, Any?>?, userProperties: Map<String, Any?>?, userPropertiesSetOnce: Map<String, Any?>?, date: Date?, mask: Int) =
            z.n(
                event,
                if (mask and 2 != 0) null else distinctId,
                (if (mask and 4 != 0) null else properties) as Map<String, Any>?,
                if (mask and 8 != 0) null else userProperties,
                if (mask and 16 != 0) null else userPropertiesSetOnce,
                if (mask and 32 != 0) null else date,
            )
    }
}

open class hs1(token: String) {
    /** The project token, trimmed. */
    @JvmField val E = token.trim()
}

/** The client's config. */
class ft1(token: String) : hs1(token) {
    @JvmField var G: iu1 = qu1()
    @JvmField var P: tu? = null
    @JvmField var v: (ft1, at1, bt1, String?, ExecutorService) -> Any = ::pv1
    @JvmField var M: String? = "batch"
    @JvmField var N: String? = "replay"
    @JvmField var O: String? = "logs"
    @JvmField var u: (ft1, at1, ExecutorService, wr1, vr1, xr1) -> Any = ::xv1
    @JvmField val w = ErrorTracking()
    @JvmField var T: xv1? = null
    /** Opted out. */
    @JvmField var b = false
    /** Persist the opt-out state. */
    @JvmField var A = true
    @JvmField var n: PostHogOnFeatureFlags? = null
    /** Load flags on the flag executor at setup. */
    @JvmField var g = false
    /** Preload flags at setup. */
    @JvmField var d = true
    /** Session replay. */
    @JvmField var o = false
    @JvmField var s: PostHogSurveysConfig? = null
    @JvmField val t = Logs()
    @JvmField var U: PostHogDateProvider = PostHogDeviceDateProvider()
    private val integrations = ArrayList<Any>()

    fun a(integration: Any) {
        integrations.add(integration)
    }

    fun b(): List<Any> = integrations

    fun c(): tu? = P

    /** e: the exception-steps settings. */
    class ErrorTracking(@JvmField var e: Any = ut1(true, 65_536))

    /** k: the log callbacks. */
    class Logs(@JvmField val k: MutableList<Any?> = ArrayList())
}

interface iu1 {
    fun e(message: String)
}

/** The unset logger; setup replaces it. */
class qu1 : iu1 {
    override fun e(message: String) {
    }
}

class jv0(@JvmField val config: hs1, @JvmField val kind: Int) : iu1 {
    override fun e(message: String) {
        Log.d("PostHog", message)
    }
}

/** The key-value store. */
class tu(@JvmField val prefs: PostHogPreferences = PostHogMemoryPreferences()) {
    fun a(value: Any, key: String) = prefs.setValue(key, value)
    fun b(default: Any?, key: String): Any? = prefs.getValue(key, default)
    /** Clears everything but the given keys. */
    fun d(keep: List<String>) = prefs.clear(keep)
}

/** The API, with no network: it keeps the batches and logs it is sent, and answers flags from its server map. */
class at1(@JvmField val config: hs1) {
    companion object {
        /** The flags the server answers, per project token. */
        @JvmField val server: MutableMap<String, Map<String, Any>> = ConcurrentHashMap()
    }

    @JvmField val batches: MutableList<List<PostHogEvent>> = ArrayList()
    @JvmField val logs: MutableList<fu1> = ArrayList()

    fun flags(): Map<String, Any> = server[config.E] ?: emptyMap()
}

enum class bt1 { BATCH, SNAPSHOT }

/** An ordered event queue; flush hands everything queued to the API in one batch. */
class pv1(@JvmField val config: ft1, @JvmField val api: at1, @JvmField val kind: bt1, @JvmField val prefix: String?, @JvmField val executor: ExecutorService) : PostHogQueueInterface {
    @JvmField val events: MutableList<PostHogEvent> = ArrayList()

    override fun add(event: PostHogEvent) {
        synchronized(events) { events.add(event) }
    }

    override fun flush() {
        val batch = synchronized(events) { events.toList().also { events.clear() } }
        if (batch.isNotEmpty()) synchronized(api.batches) { api.batches.add(batch) }
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun clear() {
        synchronized(events) { events.clear() }
    }
}

/** An ordered log-record queue. */
class ov1(@JvmField val config: ft1, @JvmField val api: at1, @JvmField val executor: ExecutorService) {
    @JvmField val records: MutableList<fu1> = ArrayList()

    fun add(record: fu1) {
        synchronized(records) { records.add(record) }
    }

    fun flush() {
        val batch = synchronized(records) { records.toList().also { records.clear() } }
        synchronized(api.logs) { api.logs.addAll(batch) }
    }

    fun start() {
    }

    fun stop() {
    }
}

/** The flag store interface. */
interface wt1 {
    companion object {
        /** The loaded flags, or null before a load. */
        @JvmStatic fun a(flags: xv1): Any? = if (flags.i.get()) flags.t else null

        @JvmStatic fun b(flags: xv1, key: String): oi0? {
            val value = flags.t[key] ?: return null
            return oi0(key, value != false, value as? String)
        }
    }
}

/** The flags, loaded from the API. */
class xv1(@JvmField val config: ft1, @JvmField val api: at1, @JvmField val c: ExecutorService, @JvmField val people: wr1, @JvmField val loaded: vr1, @JvmField val called: xr1) : wt1 {
    @JvmField val i = AtomicBoolean()
    @JvmField val t: MutableMap<String, Any> = ConcurrentHashMap()
    @JvmField val groups: MutableMap<String, Map<String, Any?>> = ConcurrentHashMap()

    /** The keys of the flags that are on. */
    fun i(): List<String> = t.filterValues { it != false }.keys.toList()

    fun e() {
        t.clear()
        i.set(false)
    }

    /** Group properties for flag evaluation. */
    fun J(type: String, properties: Map<String, Any?>) {
        groups[type] = properties
    }

    fun load() {
        val flags = api.flags()
        t.keys.retainAll(flags.keys)
        t.putAll(flags)
        config.c()?.a(HashMap(flags), "featureFlags")
        i.set(true)
    }
}

/** One flag's result: b = on, c = the variant. */
class oi0(@JvmField val a: String, @JvmField val b: Any?, @JvmField val c: Any?)

class vr1(@JvmField val client: cs1, @JvmField val config: ft1, @JvmField val ref: Ref.ObjectRef<wt1>)

class wr1(@JvmField val client: cs1)

class xr1(@JvmField val client: cs1)

/** Loads the flags for (distinct id, anonymous id, groups), then calls both callbacks. */
class qv1(private val flags: xv1, private val first: PostHogOnFeatureFlags?, private val second: PostHogOnFeatureFlags?, @JvmField val distinctId: String, @JvmField val anonymousId: String?, @JvmField val groups: Map<*, *>?) : Runnable {
    override fun run() {
        flags.load()
        first?.loaded()
        second?.loaded()
    }
}

/** Id suppliers for the push sync: kind 0 the distinct id, 1 the anonymous id. */
class yr1(private val client: cs1, private val kind: Int) : () -> String {
    override fun invoke(): String = if (kind == 0) client.y() else client.w()
}

/** The integration that sends cached events; nothing is cached on this JVM. */
class dx1(@JvmField val config: ft1, @JvmField val api: at1, override val b: Executor) : uu1 {
    override fun a() {
    }
}

class ot1(@JvmField val config: ft1)

/** An integration told of opt-ins on its executor. */
interface uu1 {
    val b: Executor
    fun a()
}

class u81(private val integration: uu1, private val kind: Int) : Runnable {
    override fun run() = integration.a()
}

/** The push-subscription sync; with no server, it records each request. */
class kv1(@JvmField val config: ft1, @JvmField val api: at1, @JvmField val c: Executor, @JvmField val distinctId: yr1, @JvmField val anonymousId: yr1) {
    @JvmField @Volatile var n = false
    @JvmField var k = 0
    @JvmField var o: Any? = null
    @JvmField val requests: MutableList<String> = ArrayList()

    fun request(action: String, id: String) {
        if (!n) synchronized(requests) { requests.add("$action $id") }
    }
}

/** Kind 2 subscribes the current distinct id, 4 unsubscribes it. */
class vu1(private val sync: kv1, private val kind: Int) : Runnable {
    override fun run() = sync.request(if (kind == 4) "unsubscribe" else "subscribe", sync.distinctId())
}

/** Unsubscribes the id a reset left. */
class qm1(private val kind: Int, private val sync: kv1, private val id: String) : Runnable {
    override fun run() = sync.request("unsubscribe", id)
}

/** Exception-steps settings: a = enabled, b = max bytes. */
class ut1(@JvmField val a: Boolean, @JvmField val b: Int)

/** The exception-steps buffer: the oldest steps go while the size is over the limit. */
class tt1(@JvmField val maxBytes: Int, @JvmField val store: tu?, @JvmField val logger: iu1) {
    @JvmField val d = Any()
    @JvmField val e = ArrayDeque<Triple<String?, Date, Map<String, Any?>?>>()
    @JvmField var f = 0

    private fun size(step: Triple<String?, Date, Map<String, Any?>?>) = (step.first?.length ?: 0) + (step.third?.toString()?.length ?: 0)

    fun a(message: String?, date: Date, properties: Map<String, Any?>?) {
        synchronized(d) {
            val step = Triple(message, date, properties)
            e.addLast(step)
            f += size(step)
            while (f > maxBytes && e.isNotEmpty()) f -= size(e.removeFirst())
        }
    }
}

/** The session: the jar's session manager. */
object hx1 {
    @JvmField @Volatile var h = false
    @JvmField var i: j2? = null

    @JvmStatic fun a() = PostHogSessionManager.endSession()

    @JvmStatic fun b(): UUID? = PostHogSessionManager.getActiveSessionId()

    @JvmStatic fun d() = PostHogSessionManager.startSession()
}

class j2(@JvmField val kind: Int, @JvmField val config: ft1, @JvmField val client: cs1)

object su1 {
    @JvmField val b: Set<String> = PostHogPreferences.ALL_INTERNAL_KEYS
}

interface ux1 {
    fun s()
}

enum class qt1 {
    GROUP_IDENTIFY, SET, CREATE_ALIAS, FEATURE_INTERACTION, FEATURE_VIEW;

    fun a(): String = PostHogEventName.valueOf(name).event
}

enum class hu1 { TRACE, DEBUG, INFO, WARN, ERROR, FATAL }

/** One log record. */
class fu1(
    @JvmField val body: String, @JvmField val level: hu1, @JvmField val attributes: Map<String, Any?>,
    @JvmField val traceId: String?, @JvmField val spanId: String?, @JvmField val flags: Int?,
    @JvmField val distinctId: String?, @JvmField val sessionId: String?, @JvmField val screen: String?,
    @JvmField val activeFlags: List<String>, @JvmField val appState: String,
    @JvmField val timestamp: Long, @JvmField val observedTimestamp: Long,
)

object da4 {
    @JvmStatic fun l(clock: PostHogDateProvider): Long = clock.currentTimeMillis()
}

object ix0 {
    @JvmStatic fun C(prefix: String, t: Throwable, suffix: Char, logger: iu1) = logger.e(prefix + t + suffix)
}

/** Runs a task on an executor; a refused one is logged. */
class w74 {
    companion object {
        @JvmStatic fun b(task: Runnable, executor: Executor) {
            try {
                executor.execute(task)
            } catch (e: RejectedExecutionException) {
                Log.w("PostHog", "Task rejected: $e")
            }
        }
    }
}

/** The hook run before a teardown; nothing needs it here. */
class s74 {
    companion object {
        @JvmStatic fun a(config: ft1?) {
        }
    }
}

/** The log store for a config: the API itself. */
class m14 {
    companion object {
        @JvmStatic fun a(config: ft1, api: at1, prefix: String?): at1 = api
    }
}
