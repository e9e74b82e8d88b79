/*
 * Combines a PostHog analytics facade with several unrelated callback adapters in one class, and
 * some interface methods change behavior with kind. Most instance methods read the shared client
 * cs1.c0 and return early unless its e() check passes. They then read or update its config,
 * key-value store, queues and locks. setup must run before the other calls do anything, and close
 * reverses it, so setup can later run again with the same project token. The companion holds
 * static helpers: deleting text around a collapsed cursor, consuming a name token in a JSON-style
 * reader, deciding camera retries, and keeping a sorted timeout list that a watchdog thread drains
 * through awaitNext.
 */
package unnamed

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.util.Log

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.posthog.surveys.PostHogSurveysConfig

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The kind passed to the constructor picks the branch in configure and the collection type
 * returned by p; the other interface methods ignore it.
 */
class PostHogBridge(@JvmField val kind: Int) : o30, w20, gj2, tq2, qd1, qm, kk1, qk, jf0, di0, m21, zt1, a12, Continuation<Any?, Any?>, w43 {

    companion object {
        /**
         * Not read or written by any code in this class.
         */
        @JvmField
        var instance: PostHogBridge? = null
        /**
         * Shared instances, one per kind value, so callers can reuse them without allocating a new
         * one each time.
         */
        @JvmField val typeOne = PostHogBridge(1)
        @JvmField val typeTwo = PostHogBridge(2)
        @JvmField val typeFour = PostHogBridge(4)
        @JvmField val typeFive = PostHogBridge(5)
        @JvmField val typeSix = PostHogBridge(6)
        @JvmField val typeTwentyEight = PostHogBridge(28)

        /**
         * Deletes beforeLength units before and afterLength units after a collapsed cursor, then
         * widens the range to cover every cn2 span it touches. Returns true only when a deletion
         * happened. It returns false for a null editable, a negative length, a non-empty or
         * missing selection, a surrogate pair the code-point walk would split, or a range that
         * overlaps no cn2 span. In the last case the text is left unchanged.
         */
        @JvmStatic
        fun deleteSurroundingGraphemes(
            inputConnection: rc0,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inCodePoints: Boolean
        ): Boolean {
            if (editable == null || beforeLength < 0 || afterLength < 0) return false
            var start = Selection.getSelectionStart(editable)
            var end = Selection.getSelectionEnd(editable)
            // Only a cursor with no selection is handled; a selected range, or no selection at all
            // (-1), returns false.
            if (start == -1 || end == -1 || start != end) return false
            if (inCodePoints) {
                // Walk back over whole code points; an unpaired surrogate aborts the deletion.
                var remaining = Math.max(beforeLength, 0)
                val length: Int = editable.length
                if (start < 0 || length < start || remaining < 0) {
                    start = -1
                } else {
                    // pendingLow means a low surrogate has been passed and its high half is still
                    // needed before a code point can be counted.
                    var pendingLow = false
                    while (remaining != 0) {
                        start--
                        if (start < 0) {
                            start = if (pendingLow) -1 else 0
                            break
                        }
                        val c = editable[start]
                        if (pendingLow) {
                            if (!Character.isHighSurrogate(c)) {
                                start = -1
                                break
                            }
                            --remaining
                            pendingLow = false
                            continue
                        }
                        if (!Character.isSurrogate(c)) {
                            --remaining
                            continue
                        }
                        // A high surrogate reached while no low surrogate is pending has no
                        // partner to its right inside the walked range, so the deletion is
                        // abandoned.
                        if (Character.isHighSurrogate(c)) {
                            start = -1
                            break
                        }
                        pendingLow = true
                    }
                }
                // Walk forward over whole code points in the same way.
                remaining = Math.max(afterLength, 0)
                val textLength: Int = editable.length
                if (end < 0 || textLength < end || remaining < 0) {
                    end = -1
                } else {
                    // pendingHigh mirrors pendingLow: a high surrogate has been stepped over, and
                    // the next char must be its low half.
                    var pendingHigh = false
                    while (remaining != 0) {
                        // Reaching the end of the text is fine unless it would split a pair. Fewer
                        // code points than requested may then be removed.
                        if (end >= textLength) {
                            if (pendingHigh) {
                                end = -1
                            }
                            break
                        }
                        val c = editable[end]
                        if (pendingHigh) {
                            if (!Character.isLowSurrogate(c)) {
                                end = -1
                                break
                            }
                            --remaining
                            ++end
                            pendingHigh = false
                            continue
                        }
                        if (!Character.isSurrogate(c)) {
                            --remaining
                            ++end
                            continue
                        }
                        if (Character.isLowSurrogate(c)) {
                            end = -1
                            break
                        }
                        ++end
                        pendingHigh = true
                    }
                }
                if (start == -1 || end == -1) return false
            } else {
                // In UTF-16 unit mode there is no surrogate check. The range is simply clamped to
                // [0, length]. Example: cursor 2, beforeLength 5 gives start 0.
                start = Math.max(start - beforeLength, 0)
                end = Math.min(end + afterLength, editable.length)
            }
            val spans = editable.getSpans(start, end, cn2::class.java)
            if (spans == null || spans.isEmpty()) return false
            // Widens the range to the union with every overlapping span, so a span is never partly
            // deleted. Example: range [4,5) and a span [2,7) give [2,7).
            for (span in spans) {
                val spanStart = editable.getSpanStart(span)
                val spanEnd = editable.getSpanEnd(span)
                start = Math.min(spanStart, start)
                end = Math.max(spanEnd, end)
            }
            val from = Math.max(start, 0)
            val to = Math.min(end, editable.length)
            // Wrapping the delete in a batch edit makes the change reach inputConnection as one
            // edit.
            inputConnection.beginBatchEdit()
            editable.delete(from, to)
            inputConnection.endBatchEdit()
            return true
        }

        @Throws(tb1::class)
        @JvmStatic
        fun expectName(reader: e51) {
            if (reader is l51) {
                reader.y0(i51.NAME)
                val entry = (reader.D0() as Iterator<*>).next() as Map.Entry<*, *>
                reader.F0(entry.value)
                reader.F0(d51(entry.key as String))
                return
            }
            // reader.o caches the peeked token, and 0 means nothing is cached yet, so m() computes
            // it. Only peeked states 12, 13 and 14 are accepted, each replaced by its own
            // follow-up state. Any other state is reported through ay2.h with the current token
            // from N() and the position from C().
            var peeked = reader.o
            if (peeked == 0) {
                peeked = reader.m()
            }
            if (peeked == 13) {
                reader.o = 9
                return
            }
            if (peeked == 12) {
                reader.o = 8
                return
            }
            if (peeked == 14) {
                reader.o = 10
                return
            }
            ay2.h(StringBuilder("Expected a name but was ").append(reader.N()), reader.C())
        }

        @JvmStatic
        fun isResumeMode(cameraPause: Int, resumeFlagEnabled: Boolean): Boolean {
            if (!resumeFlagEnabled) return false
            return Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.S_V2 && (cameraPause == 1 || cameraPause == 2 || cameraPause == 6)
        }

        @JvmStatic
        fun shouldRetry(cameraPause: Int, retryCount: Int, timeSincePause: Long, restrictRetry: Boolean, resumeFlagEnabled: Boolean, maxWaitInMillis: lb0?): Boolean {
            val resumeMode = isResumeMode(cameraPause, resumeFlagEnabled)
            if (resumeMode) {
                Log.d("CXCP", "shouldRetry: Active resume mode is activated")
            }
            var limit: Long
            if (!resumeMode) {
                limit = 10000000000L
                // The caller's maximum wait replaces the default limit only when lb0.a(default,
                // given) is not -1. The same rule is used for both the normal and the resume-mode
                // default.
                if (maxWaitInMillis != null) {
                    val maxWaitInNanos = maxWaitInMillis.a
                    if (lb0.a(10000000000L, maxWaitInNanos) != -1) {
                        limit = maxWaitInNanos
                    }
                }
            } else {
                limit = 1800000000000L
                if (maxWaitInMillis != null) {
                    val maxWaitInNanos = maxWaitInMillis.a
                    if (lb0.a(1800000000000L, maxWaitInNanos) != -1) {
                        limit = maxWaitInNanos
                    }
                }
            }
            // Past the limit nothing is retried, whatever the error type.
            if (lb0.a(timeSincePause, limit) > 0) return false
            // Cases 2 and 4 to 7 always retry while within the time limit. Case 10 never retries.
            // Case 3 is limited only when restrictRetry is set, and case 1 is limited only below
            // API 29. Unlisted values are logged and refused.
            when (cameraPause) {
                0 -> if (retryCount > 1) return false
                1 -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && retryCount > 1) return false
                2 -> {
                }
                3 -> if (restrictRetry && retryCount > 1) return false
                4, 5, 6, 7 -> {
                }
                8 -> if (retryCount > 1) return false
                10 -> return false
                11 -> if (retryCount > 1) return false
                else -> {
                    Log.e("CXCP", "Unexpected CameraError: " + p82.i)
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun enqueue(node: pc, timeout: Long, hasDeadline: Boolean) {
            val lock = pc.h
            // The list and the condition belong to the lock, which the watchdog also takes.
            lock.lock()
            try {
                if (pc.l == null) {
                    pc.l = pc()
                    val watchdog = mc("Okio Watchdog")
                    watchdog.setDaemon(true)
                    watchdog.start()
                }
                val nanoTime = System.nanoTime()
                // With both a timeout and a deadline, the sooner one wins. Example: timeout 5000 ns
                // and a deadline 3000 ns away give g = now + 3000.
                if (timeout != 0L && hasDeadline) {
                    node.g = Math.min(timeout, node.c() - nanoTime) + nanoTime
                } else if (timeout != 0L) {
                    node.g = timeout + nanoTime
                } else {
                    if (!hasDeadline) {
                        throw AssertionError()
                    }
                    node.g = node.c()
                }

                // Positions are compared by time remaining relative to one nanoTime sample rather than
                // by raw g values, so every node in one pass is measured against the same instant.
                val remainingNanos = node.g - nanoTime
                var prev: pc = pc.l!!
                var next: pc?
                // Keep the list sorted by time left until the timeout fires.
                while (true) {
                    next = prev.f
                    // The loop stops before the first node with strictly more time left, so a node
                    // with an equal remaining time goes after the nodes already queued.
                    if (next == null || remainingNanos < next.g - nanoTime) {
                        break
                    }
                    prev = next
                }
                node.f = next
                prev.f = node
                // Only an insertion right after the sentinel changes the earliest timeout, so only
                // then is the waiting thread signalled to recompute its wait.
                if (prev === pc.l) {
                    pc.i.signal()
                }
            } finally {
                lock.unlock()
            }
        }

        @Throws(InterruptedException::class)
        @JvmStatic
        fun awaitNext(): pc? {
            val head = pc.l!!
            val next = head.f
            // With an empty list it waits up to pc.j ms. It returns the sentinel itself only if
            // the list is still empty and at least pc.k nanoseconds have passed, which tells the
            // caller the list has stayed empty for that long.
            if (next == null) {
                val waitStart = System.nanoTime()
                pc.i.await(pc.j, TimeUnit.MILLISECONDS)
                return if (pc.l!!.f == null && System.nanoTime() - waitStart >= pc.k) pc.l else null
            }
            val nanoTime = System.nanoTime()
            val waitNanos = next.g - nanoTime
            // The head has not expired yet, so it sleeps until its timeout or a signal from
            // enqueue. It returns null instead of the node so the list is re-read after waking.
            if (waitNanos > 0L) {
                pc.i.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            // Unlinks the expired head and clears its next pointer, so the node no longer points
            // into the list.
            pc.l!!.f = next.f
            next.f = null
            next.e = 2
            return next
        }
    }

    /**
     * A w50 argument is ignored and only selects kind 13.
     */
    constructor(w: w50) : this(13)

    /**
     * Looks up one flag result and reports its value to the client through U together with
     * sendEvent. The reported value is result.c, or result.b when c is null. With no result, U
     * still receives the key and a null value. When the client is not set up, nothing is reported
     * and null is returned.
     */
    fun getFeatureFlagResult(key: String, sendEvent: Boolean?): oi0? {
        val instance = cs1.c0
        if (!instance.e()) {
            return null
        }
        val featureFlags = instance.B()
        val result = if (featureFlags == null) null else wt1.b(featureFlags, key)
        var value: Any? = null
        if (result != null) {
            value = result.c
            if (value == null) {
                value = result.b
            }
        }
        instance.U(key, value, sendEvent)
        return result
    }

    /**
     * Sends a group-identify event carrying $group_type, $group_key and, when properties are
     * given, $group_set. It records the group in the stored "groups" map and reloads flags only
     * when the group key changed. It does nothing when the client is not set up, is opted out, or
     * R("group") refuses.
     */
    fun groupIdentify(type: String, key: String, groupProperties: Map<String, Any?>?) {
        val instance = cs1.c0
        if (!instance.e()) {
            return
        }
        if (instance.I()) {
            instance.d?.G?.e("PostHog is in OptOut state.")
            return
        }
        if (!instance.R("group", false)) return
        val properties = LinkedHashMap<String, Any>()
        properties["\$group_type"] = type
        properties["\$group_key"] = key
        if (groupProperties != null) {
            properties["\$group_set"] = groupProperties
        }
        val store = instance.c()
        var changedOrNew = false
        // Read, copy and write-back run under instance.z, so concurrent calls cannot lose each
        // other's group entries. The old map is copied rather than changed in place.
        synchronized(instance.z) {
            val stored = store.b(null, "groups")
            val oldGroups = if (stored is Map<*, *>) stored else null
            val groups = LinkedHashMap<Any?, Any?>()
            if (oldGroups != null) {
                // changedOrNew is true only if a groups map already existed and held a different
                // key for this type. Example: stored {company: "a"} and key "b" give true; key "a"
                // gives false. With no stored map, it stays false.
                changedOrNew = key != oldGroups[type] as String?
                groups.putAll(oldGroups)
            }
            groups[type] = key
            store.a(groups, "groups")
        }
        zt1.j(
            instance,
            qt1.GROUP_IDENTIFY.a(),
            instance.y(),
            properties,
            null,
            null,
            null,
            120
        )
        // Group properties are also passed to the flag component B(), but only when at least one
        // property was given.
        if (groupProperties != null && groupProperties.isNotEmpty()) {
            val featureFlags = instance.B()
            featureFlags?.J(type, groupProperties)
        }
        if (instance.v && changedOrNew) {
            instance.Q(instance.d?.n)
        }
    }

    /**
     * Clears the opt-out state and, if the client was opted out before, restarts what opt-out
     * stopped. It then notifies each uu1 integration, outside the lock. Calling it while already
     * opted in still rewrites the flag but does not restart anything.
     */
    fun optIn() {
        val instance = cs1.c0
        if (!instance.e()) return
        // p() is read before taking the lock and later passed to F when restarting.
        val l = instance.p()
        synchronized(instance.b) {
            // e() is checked again inside instance.b, so a close that runs between the first check
            // and the lock makes this a no-op.
            if (!instance.e()) return
            val wasOptedOut = instance.I()
            synchronized(instance.c) {
                var config = instance.d
                if (config != null) config.b = false
                config = instance.d
                // The persisted "opt-out" entry is written only when there is no config or
                // config.A is set; otherwise only the in-memory config.b flag changes.
                if (config == null || config.A) {
                    instance.c().a(java.lang.Boolean.FALSE, "opt-out")
                }
                instance.Z = true
            }
            // wasOptedOut holds the opt-out state from before this call, so restart work happens
            // only on a real transition from out to in.
            if (wasOptedOut) {
                if (instance.R) {
                    hx1.a()
                    hx1.d()
                }
                instance.F(false, instance.R, l)
                val featureFlags = instance.B()
                if (featureFlags != null && featureFlags.i.get()) {
                    val config = instance.d
                    if (config != null) {
                        instance.L(config, instance.B(), true)
                    }
                }
            }
        }
        val config = instance.d
        if (config != null) {
            val integrations: Iterable<*>? = config.b()
            if (integrations != null) {
                val list = ArrayList<uu1>()
                for (o in integrations) {
                    if (o is uu1) {
                        list.add(o)
                    }
                }
                // Each integration runs through w74.b on its own integration.b. A failure in one is
                // logged and does not stop the rest.
                for (integration in list) {
                    try {
                        w74.b(
                            u81(integration, 7),
                            integration.b
                        )
                    } catch (e: Throwable) {
                        instance.S("Integration " + integration.javaClass.getName() + " failed to handle opt-in: " + e + ".")
                    }
                }
            }
        }
    }

    /**
     * Marks the client opted out, persists the flag under the same rule as optIn, and clears
     * buffered exception steps. If the client was not already opted out, it also calls s74.a
     * before the change and c0() after it. It finally hands a kind-4 vu1 task to the push sync's
     * executor.
     */
    fun optOut() {
        val instance = cs1.c0
        if (!instance.e()) return
        synchronized(instance.b) {
            if (!instance.e()) return
            val wasOptedOut = instance.I()
            if (!wasOptedOut) {
                s74.a(instance.d)
            }
            synchronized(instance.c) {
                var config = instance.d
                if (config != null) config.b = true
                config = instance.d
                if (config == null || config.A) {
                    instance.c().a(java.lang.Boolean.TRUE, "opt-out")
                }
                instance.Z = true
                val steps = instance.T
                if (steps != null) {
                    // Buffered steps are cleared under steps.d, the lock addExceptionStep's buffer
                    // uses, and the counter f is reset with the list.
                    synchronized(steps.d) {
                        steps.e.clear()
                        steps.f = 0
                    }
                }
            }
            if (!wasOptedOut) {
                instance.c0()
            }
        }
        val pushSync = instance.I
        if (pushSync != null) {
            w74.b(vu1(pushSync, 4), pushSync.c)
        }
    }

    /**
     * Stores value under key in the client's store unless key is in the reserved set su1.b, in
     * which case only a warning is logged. The argument order is value then key, matching the
     * store's a method.
     */
    fun setProperty(value: Any, key: String) {
        val instance = cs1.c0
        if (!instance.e()) return
        if (!su1.b.contains(key)) {
            instance.c().a(value, key)
            return
        }
        instance.d?.G?.e("Key: $key is reserved for internal use.")
    }

    /**
     * Passes a fixed list of store keys to the store's d method. It then clears flags, session and
     * cached state, each field under its own lock, and hands a qm1 task the distinct id read
     * before anything was cleared. Flags are reloaded afterwards when instance.v is set.
     */
    fun reset() {
        val instance = cs1.c0
        if (!instance.e()) return
        s74.a(instance.d)
        val distinctId = instance.y()
        val keys = listOf(
            "version",
            "build",
            "deviceId",
            "sessionReplay",
            "errorTracking",
            "capturePerformance",
            "surveys",
            "pushOpenedMessageIds",
            "pushSubscriptionRejected",
        )
        val surveysConfig: PostHogSurveysConfig? = instance.d?.s
        if (surveysConfig != null) {
            // When a surveys config exists, the store call and the survey reset hold that config's
            // monitor together, so code synchronized on it never sees one done without the other.
            // A survey reset failure is logged and does not stop the reset.
            synchronized(surveysConfig) {
                instance.c().d(keys.toList())
                try {
                    val surveys = instance.S
                    if (surveys != null) {
                        (surveys as ux1).s()
                    }
                } catch (t: Throwable) {
                    instance.d?.G?.e("Resetting survey presentation failed: $t")
                }
            }
        } else {
            instance.c().d(keys.toList())
        }
        val featureFlags = instance.B()
        featureFlags?.e()
        instance.O.clear()
        instance.J = null
        synchronized(instance.C) {
            instance.P = null
        }
        synchronized(instance.y) {
            instance.U = false
        }
        synchronized(instance.A) {
            instance.V = false
        }
        synchronized(instance.w) {
            instance.X = null
        }
        instance.v()
        instance.Z()
        instance.I()
        val pushSync = instance.I
        if (pushSync != null) {
            w74.b(qm1(2, pushSync, distinctId), pushSync.c)
        }
        if (instance.v) {
            instance.Q(instance.d?.n)
        }
    }

    /**
     * Sends a SET event for person properties. It does nothing when both maps are null or empty,
     * when R refuses, or when M returns null, which happens for a call that repeats earlier
     * properties.
     */
    fun setPersonProperties(set: Map<String, Any?>?, setOnce: Map<String, Any?>?) {
        val instance = cs1.c0
        if (!instance.e()) return
        if (set.isNullOrEmpty() && setOnce.isNullOrEmpty()) return
        if (!instance.R("setPersonProperties", false)) return
        val distinctId = instance.y()
        val personKey = instance.M(distinctId, set, setOnce, "A duplicate setPersonProperties call was made with the same properties. It has been ignored.") ?: return
        val merged = LinkedHashMap<String, Any?>()
        // setOnce is copied first and set second, so set wins on a shared key. Example: setOnce
        // {a: 1} and set {a: 2} merge to {a: 2}.
        if (setOnce != null) {
            merged.putAll(setOnce)
        }
        if (set != null) {
            merged.putAll(set)
        }
        if (!merged.isEmpty()) {
            instance.X(merged)
        }
        instance.q(
            qt1.SET.a(),
            distinctId,
            null,
            set,
            setOnce,
            null,
            personKey
        )
    }

    /**
     * Builds and wires the whole client under instance.b. Any exception is caught and logged, so a
     * failed setup never propagates to the caller. A second call while instance.a is set only logs
     * a warning.
     */
    fun setup(ft: ft1) {
        val instance = cs1.c0
        synchronized(instance.b) {
            try {
                val alreadySetup = instance.a
                var logger: iu1 = ft.G
                if (alreadySetup) {
                    logger.e("Setup called despite already being setup!")
                    return
                }
                // A qu1 logger is replaced by a jv0 wrapper before any other message is logged.
                if (logger is qu1) {
                    logger = jv0(ft as hs1, 29)
                }
                ft.G = logger
                if (ft.E.isEmpty()) {
                    ft.G.e("PostHog SDK is disabled because the project token is required and was empty after trimming whitespace.")
                    return
                }
                // A token already registered is only warned about; setup still goes on and creates
                // a second client for it.
                if (!cs1.d0.add(ft.E)) {
                    ft.G.e("Project token: " + ft.E + " already has a PostHog instance.")
                }
                ft.P = ft.P ?: instance.f
                val api = at1(ft as hs1)
                val batchQueue = ft.v.invoke(ft, api, bt1.BATCH, ft.M, instance.p) as pv1
                val snapshotQueue = ft.v.invoke(ft, api, bt1.SNAPSHOT, ft.N, instance.q) as pv1
                val logStore = m14.a(ft, api, ft.O)
                val logQueue = ov1(ft, logStore, instance.r)
                // The flag callback needs the remote-config object, but that object is created
                // with the callback. objectRef is passed empty and filled after construction,
                // which breaks the cycle. Before then the callback sees a null element.
                val objectRef = Ref.ObjectRef<wt1>()
                val featureFlagsCallback = vr1(instance, ft, objectRef)
                val remoteConfig = ft.u.invoke(
                    ft,
                    api,
                    instance.s,
                    wr1(instance),
                    featureFlagsCallback,
                    xr1(instance)
                ) as wt1
                instance.Z = false
                val integration = dx1(ft, api, instance.t)
                instance.d = ft
                instance.e = batchQueue
                instance.G = snapshotQueue
                instance.H = logQueue
                instance.I = kv1(ft, api, instance.u, yr1(instance, 0), yr1(instance, 1))
                val stepsConfig = ft.w.e as ut1
                // Exception steps are kept only when enabled and maxBytes is above 0. Example: 0
                // or a negative value disables them with a log message, and T stays null.
                if (stepsConfig.a) {
                    val threshold = stepsConfig.b
                    if (threshold > 0) {
                        instance.T = tt1(
                            threshold,
                            ft.c(),
                            ft.G
                        )
                    } else {
                        ft.G.e("Exception steps disabled: maxBytes ($threshold) must be greater than 0.")
                    }
                }
                if (remoteConfig is xv1) {
                    ft.T = remoteConfig
                    objectRef.element = remoteConfig
                }
                ft.a(integration)
                ft.a(ot1(ft))
                val store = ft.c()
                instance.J(ft, store)
                instance.m(ft)
                // instance.a is set before the queues start and before the flag loading below, so
                // those steps already see a set-up client.
                instance.a = true
                instance.x()
                batchQueue.start()
                logQueue.start()
                instance.I()
                val pushSync = instance.I
                if (pushSync != null) {
                    w74.b(vu1(pushSync, 2), pushSync.c)
                }
                hx1.i = j2(9, ft, instance)
                instance.Z()
                var config = instance.d
                instance.R = config != null && config.o
                // Session start through F happens only when the client is not opted out.
                if (!instance.I()) {
                    config = instance.d
                    instance.F(true, config != null && config.o, instance.p())
                }
                if (instance.v) {
                    val featureFlags = instance.B()
                    // Flags already cached are delivered at once to the internal and config
                    // callbacks, before any fresh load.
                    if (featureFlags != null && featureFlags.t.isNotEmpty()) {
                        instance.K(instance.W)
                        instance.K(ft.n)
                    }
                    // With ft.g set, flags load on the flag component's own executor using the
                    // current distinct id, anonymous id and stored groups. Otherwise ft.d selects a
                    // load through Q.
                    if (ft.g) {
                        val internalCallback = instance.W
                        val configCallback = ft.n
                        val storedGroups = instance.c().b(null, "groups")
                        val groups = storedGroups as? Map<*, *>
                        val distinctId = instance.y()
                        val anonymousId = instance.w()
                        val currentFlags = instance.B()
                        if (currentFlags != null) {
                            w74.b(
                                qv1(
                                    currentFlags,
                                    internalCallback,
                                    configCallback,
                                    distinctId,
                                    anonymousId,
                                    groups,
                                ),
                                currentFlags.c
                            )
                        }
                    } else if (ft.d) {
                        instance.Q(ft.n)
                    }
                }
                instance.N(ft)
            } catch (e: Throwable) {
                ft.G.e("Setup failed: $e.")
            }
        }
    }

    /**
     * Returns a new array holding length bytes of src starting at offset. A negative length or an
     * out-of-range slice throws, as System.arraycopy and array creation do.
     */
    override fun a(src: ByteArray, offset: Int, length: Int): ByteArray {
        val copy = ByteArray(length)
        System.arraycopy(src, offset, copy, 0, length)
        return copy
    }

    override fun b(value: xc1?, z: Boolean) {
    }

    override fun c(key: b72?): Map<*, *> {
        return emptyMap<Any, Any>()
    }

    override fun d(): Boolean {
        return cs1.c0.d()
    }

    /**
     * kind 1 registers ten encoders, each for two classes. Every other kind registers the large
     * set of single class-to-encoder pairs in the else branch.
     */
    override fun configure(jd: jd0) {
        when (kind) {
            1 -> {
                jd.registerEncoder(jk::class.java, af.a)
                jd.registerEncoder(eg::class.java, af.a)
                jd.registerEncoder(wa1::class.java, hf.a)
                jd.registerEncoder(oh::class.java, hf.a)
                jd.registerEncoder(w00::class.java, bf.a)
                jd.registerEncoder(jg::class.java, bf.a)
                jd.registerEncoder(v7::class.java, ze.a)
                jd.registerEncoder(xf::class.java, ze.a)
                jd.registerEncoder(ta1::class.java, gf.a)
                jd.registerEncoder(nh::class.java, gf.a)
                jd.registerEncoder(j20::class.java, cf.a)
                jd.registerEncoder(kg::class.java, cf.a)
                jd.registerEncoder(mh0::class.java, ff.a)
                jd.registerEncoder(zg::class.java, ff.a)
                jd.registerEncoder(lh0::class.java, ef.a)
                jd.registerEncoder(yg::class.java, ef.a)
                jd.registerEncoder(si1::class.java, jf.a)
                jd.registerEncoder(qh::class.java, jf.a)
                jd.registerEncoder(pg0::class.java, df.a)
                jd.registerEncoder(xg::class.java, df.a)
            }
            else -> {
                jd.registerEncoder(a14::class.java, yo3.a)
                jd.registerEncoder(l64::class.java, mv3.a)
                jd.registerEncoder(d14::class.java, bp3.a)
                jd.registerEncoder(s14::class.java, jp3.a)
                jd.registerEncoder(m14::class.java, fp3.a)
                jd.registerEncoder(q14::class.java, mp3.a)
                jd.registerEncoder(oy3::class.java, em3.a)
                jd.registerEncoder(my3::class.java, bm3.a)
                jd.registerEncoder(c04::class.java, ao3.a)
                jd.registerEncoder(w54::class.java, qu3.a)
                jd.registerEncoder(jy3::class.java, yl3.a)
                jd.registerEncoder(fy3::class.java, wl3.a)
                jd.registerEncoder(p24::class.java, sq3.a)
                jd.registerEncoder(e84::class.java, jn3.a)
                jd.registerEncoder(vz3::class.java, sn3.a)
                jd.registerEncoder(mz3::class.java, gn3.a)
                jd.registerEncoder(r24::class.java, uq3.a)
                jd.registerEncoder(p54::class.java, iu3.a)
                jd.registerEncoder(r54::class.java, lu3.a)
                jd.registerEncoder(o54::class.java, gu3.a)
                jd.registerEncoder(c24::class.java, zp3.a)
                jd.registerEncoder(b84::class.java, dk3.a)
                jd.registerEncoder(g24::class.java, cq3.a)
                jd.registerEncoder(o34::class.java, pr3.a)
                jd.registerEncoder(v34::class.java, zr3.a)
                jd.registerEncoder(t34::class.java, wr3.a)
                jd.registerEncoder(r34::class.java, tr3.a)
                jd.registerEncoder(s44::class.java, at3.a)
                jd.registerEncoder(u44::class.java, ct3.a)
                jd.registerEncoder(z44::class.java, kt3.a)
                jd.registerEncoder(x44::class.java, ht3.a)
                jd.registerEncoder(a24::class.java, yp3.a)
                jd.registerEncoder(b54::class.java, mt3.a)
                jd.registerEncoder(d54::class.java, qt3.a)
                jd.registerEncoder(f54::class.java, st3.a)
                jd.registerEncoder(g54::class.java, vt3.a)
                jd.registerEncoder(l54::class.java, zt3.a)
                jd.registerEncoder(j54::class.java, du3.a)
                jd.registerEncoder(q44::class.java, ns3.a)
                jd.registerEncoder(p04::class.java, ro3.a)
                jd.registerEncoder(m44::class.java, ts3.a)
                jd.registerEncoder(k44::class.java, rs3.a)
                jd.registerEncoder(o44::class.java, xs3.a)
                jd.registerEncoder(u54::class.java, nu3.a)
                jd.registerEncoder(z64::class.java, gw3.a)
                jd.registerEncoder(fx3::class.java, wk3.a)
                jd.registerEncoder(fr::class.java, sk3.a)
                jd.registerEncoder(zw3::class.java, qk3.a)
                jd.registerEncoder(cx3::class.java, uk3.a)
                jd.registerEncoder(jx3::class.java, cl3.a)
                jd.registerEncoder(hx3::class.java, zk3.a)
                jd.registerEncoder(lx3::class.java, el3.a)
                jd.registerEncoder(ox3::class.java, gl3.a)
                jd.registerEncoder(qx3::class.java, il3.a)
                jd.registerEncoder(tx3::class.java, kl3.a)
                jd.registerEncoder(vx3::class.java, nl3.a)
                jd.registerEncoder(wf3::class.java, qj3.a)
                jd.registerEncoder(cg3::class.java, wj3.a)
                jd.registerEncoder(zf3::class.java, tj3.a)
                jd.registerEncoder(l04::class.java, ko3.a)
                jd.registerEncoder(qy3::class.java, hm3.a)
                jd.registerEncoder(lc3::class.java, kg3.a)
                jd.registerEncoder(tb3::class.java, mg3.a)
                jd.registerEncoder(iz3::class.java, wm3.a)
                jd.registerEncoder(sc3::class.java, og3.a)
                jd.registerEncoder(qc3::class.java, rg3.a)
                jd.registerEncoder(pd3::class.java, qh3.a)
                jd.registerEncoder(nd3::class.java, sh3.a)
                jd.registerEncoder(ad3::class.java, ug3.a)
                jd.registerEncoder(wc3::class.java, xg3.a)
                jd.registerEncoder(re3::class.java, hi3.a)
                jd.registerEncoder(pe3::class.java, li3.a)
                jd.registerEncoder(ye3::class.java, ui3.a)
                jd.registerEncoder(ve3::class.java, wi3.a)
                jd.registerEncoder(sf3::class.java, kj3.a)
                jd.registerEncoder(pf3::class.java, nj3.a)
                jd.registerEncoder(ef3::class.java, zi3.a)
                jd.registerEncoder(ze3::class.java, bj3.a)
                jd.registerEncoder(mf3::class.java, ej3.a)
                jd.registerEncoder(if3::class.java, gj3.a)
                jd.registerEncoder(q74::class.java, xu3.a)
                jd.registerEncoder(b74::class.java, jm3.a)
                jd.registerEncoder(j74::class.java, wp3.a)
                jd.registerEncoder(i74::class.java, up3.a)
                jd.registerEncoder(d74::class.java, mn3.a)
                jd.registerEncoder(o74::class.java, uu3.a)
                jd.registerEncoder(m74::class.java, su3.a)
                jd.registerEncoder(s74::class.java, av3.a)
                jd.registerEncoder(g74::class.java, eo3.a)
                jd.registerEncoder(z74::class.java, kw3.a)
                jd.registerEncoder(w74::class.java, ow3.a)
                jd.registerEncoder(u74::class.java, iw3.a)
                jd.registerEncoder(z54::class.java, dv3.a)
                jd.registerEncoder(j04::class.java, ho3.a)
                jd.registerEncoder(s04::class.java, uo3.a)
                jd.registerEncoder(ww3::class.java, fk3.a)
                jd.registerEncoder(xz3::class.java, vn3.a)
                jd.registerEncoder(n04::class.java, no3.a)
                jd.registerEncoder(kz3::class.java, zm3.a)
                jd.registerEncoder(zy3::class.java, om3.a)
                jd.registerEncoder(dz3::class.java, qm3.a)
                jd.registerEncoder(xy3::class.java, lm3.a)
                jd.registerEncoder(gz3::class.java, tm3.a)
                jd.registerEncoder(x14::class.java, rp3.a)
                jd.registerEncoder(v14::class.java, pp3.a)
                jd.registerEncoder(gb3::class.java, gg3.a)
                jd.registerEncoder(s64::class.java, wv3.a)
                jd.registerEncoder(w64::class.java, bw3.a)
                jd.registerEncoder(t64::class.java, yv3.a)
                jd.registerEncoder(sw3::class.java, zj3.a)
                jd.registerEncoder(cy3::class.java, ul3.a)
                jd.registerEncoder(ay3::class.java, sl3.a)
                jd.registerEncoder(xx3::class.java, ql3.a)
                jd.registerEncoder(i24::class.java, lq3.a)
                jd.registerEncoder(n24::class.java, pq3.a)
                jd.registerEncoder(l24::class.java, mq3.a)
                jd.registerEncoder(jd3::class.java, kh3.a)
                jd.registerEncoder(ed3::class.java, oh3.a)
                jd.registerEncoder(v24::class.java, wq3.a)
                jd.registerEncoder(d34::class.java, er3.a)
                jd.registerEncoder(x24::class.java, ar3.a)
                jd.registerEncoder(b34::class.java, cr3.a)
                jd.registerEncoder(ee3::class.java, uh3.a)
                jd.registerEncoder(ce3::class.java, xh3.a)
                jd.registerEncoder(d64::class.java, jv3.a)
                jd.registerEncoder(a64::class.java, fv3.a)
                jd.registerEncoder(n64::class.java, pv3.a)
                jd.registerEncoder(p64::class.java, tv3.a)
                jd.registerEncoder(y34::class.java, cs3.a)
                jd.registerEncoder(h44::class.java, js3.a)
                jd.registerEncoder(z34::class.java, fs3.a)
                jd.registerEncoder(e44::class.java, hs3.a)
                jd.registerEncoder(te3::class.java, pi3.a)
                jd.registerEncoder(se3::class.java, ri3.a)
                jd.registerEncoder(a04::class.java, xn3.a)
                jd.registerEncoder(pz3::class.java, pn3.a)
                jd.registerEncoder(g34::class.java, hr3.a)
                jd.registerEncoder(l34::class.java, mr3.a)
                jd.registerEncoder(i34::class.java, lr3.a)
                jd.registerEncoder(le3::class.java, ai3.a)
                jd.registerEncoder(je3::class.java, di3.a)
            }
        }
    }

    /**
     * Fetches the Executor qualified by ij from the component container and returns it as a
     * coroutine dispatcher. container must be an s12, or the cast throws.
     */
    override fun create(container: u20): Any {
        val key = v32(
            ij::class.java,
            Executor::class.java
        )
        val executor: Any = (container as s12).f(
            key
        )
        return (executor as Executor).asCoroutineDispatcher()
    }

    /**
     * Only the buffer is passed on, to mg2.c; callback is never invoked.
     */
    override fun e(byteBuffer: ByteBuffer, callback: a60?) {
        mg2.c(byteBuffer)
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun f(algorithm: String, provider: Provider?): Any {
        // A null provider uses the default provider lookup; otherwise the algorithm must be
        // available from the given provider.
        return if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
    }

    override fun g(algorithm: String?, provider: Provider?): Any {
        return if (provider == null) KeyFactory.getInstance(algorithm) else KeyFactory.getInstance(algorithm, provider)
    }

    /**
     * Every call creates a new single-thread executor, so each caller gets its own worker thread.
     */
    override fun get(): Any {
        return u31(Executors.newSingleThreadExecutor(), 2)
    }

    override fun h() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun i(): Boolean {
        return cs1.c0.i()
    }

    /**
     * Logs an install result by name. Codes 6, 7 and 8 are logged as errors along with t, which
     * must then be a Throwable or null. Unknown codes log an empty message.
     */
    override fun k(code: Int, t: Any?) {
        val resultName: String = when (code) {
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            else -> ""
        }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", resultName, t as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultName)
        }
    }

    override fun l(s: String?, s2: String?, s3: String?, map: Map<String, Any?>?) {
        cs1.c0.l(s, s2, s3, map)
    }

    override fun m(): Boolean {
        return true
    }

    override fun n(event: String, distinctId: String?, properties: Map<String, Any>?, userProperties: Map<String, Any?>?, userPropertiesSetOnce: Map<String, Any?>?, date: Date?) {
        // Forwards to the client's capture with a null final argument.
        cs1.c0.q(event, distinctId, properties, userProperties, userPropertiesSetOnce, date, null)
    }

    override fun o(value: xc1?): Boolean {
        return false
    }

    override fun p(): Any {
        // Any kind other than 11 yields a sorted TreeMap; kind 11 yields an insertion-ordered
        // LinkedHashSet.
        return if (kind != 11) TreeMap<Any, Any>() else LinkedHashSet<Any>()
    }

    /**
     * Reads the "notification_data" intent from the task's Bundle result and wraps it in e10, or
     * returns null when it is absent. Task.getResult throws if the task failed.
     */
    override fun then(task: Task<Any?>): Any? {
        val intent = (task.result as Bundle).getParcelable<Intent>("notification_data")
        return if (intent != null) {
            e10(intent)
        } else null
    }

    /**
     * Records a step with the current time only when the client is set up and not opted out. T is
     * null when setup left steps disabled, and then nothing is recorded. Errors are logged, not
     * thrown.
     */
    fun addExceptionStep(message: String?, properties: Map<String, Any?>?) {
        val instance = cs1.c0
        try {
            if (instance.e() && !instance.I()) {
                instance.T?.a(
                    message,
                    Date(),
                    properties
                )
            }
        } catch (e: Throwable) {
            instance.S("addExceptionStep has thrown an exception: $e.")
        }
    }

    /**
     * Sends a CREATE_ALIAS event that links alias to the current distinct id. If the distinct id
     * cannot be read, it logs the error and sends nothing.
     */
    fun alias(alias: String) {
        val instance = cs1.c0
        if (!instance.e() || !instance.R("alias", false)) return
        val distinctId: String = try {
            instance.y()
        } catch (t: Throwable) {
            val logger = instance.d?.G
            if (logger != null) {
                ix0.C("alias call failed to resolve distinctId: ", t, '.', logger)
            }
            return
        }
        val properties = LinkedHashMap<String, Any>()
        properties["alias"] = alias
        properties["distinct_id"] = distinctId
        zt1.j(
            instance,
            qt1.CREATE_ALIAS.a(),
            distinctId,
            properties,
            null,
            null,
            null,
            120,
        )
    }

    /**
     * Captures a feature-interaction event and sets the person property
     * "$feature_interaction/<key>". When variant is null, the current flag value is looked up,
     * with TRUE as the fallback. Example: a boolean flag yields no feature_flag_variant property
     * and a person property of true.
     */
    fun captureFeatureInteraction(key: String, variant: String?) {
        val instance = cs1.c0
        if (!instance.e()) {
            return
        }
        val properties = LinkedHashMap<String, Any?>()
        properties["feature_flag"] = key
        var value: Any? = variant
        if (variant == null) {
            value = instance.z(key, null, false) ?: java.lang.Boolean.TRUE
        }
        if (value is String) {
            properties["feature_flag_variant"] = value
        }
        val personProperties = mapOf(Pair("\$feature_interaction/$key", value))
        zt1.j(
            instance,
            qt1.FEATURE_INTERACTION.a(),
            null,
            properties,
            personProperties,
            null,
            null,
            114
        )
    }

    /**
     * Same as captureFeatureInteraction but records a feature view under "$feature_view/<key>".
     */
    fun captureFeatureView(key: String, variant: String?) {
        val instance = cs1.c0
        if (!instance.e()) {
            return
        }
        val properties = LinkedHashMap<String, Any?>()
        properties["feature_flag"] = key
        var value: Any? = variant
        if (variant == null) {
            value = instance.z(key, null, false) ?: java.lang.Boolean.TRUE
        }
        if (value is String) {
            properties["feature_flag_variant"] = value
        }
        val personProperties = mapOf(Pair("\$feature_view/$key", value))
        zt1.j(
            instance,
            qt1.FEATURE_VIEW.a(),
            null,
            properties,
            personProperties,
            null,
            null,
            114
        )
    }

    /**
     * Builds a log record with the current flag list, distinct id, session ids, app state and one
     * timestamp used for both time fields. The record is queued on H only if it survives the
     * callback handling and k(config) allows it. Blank messages, an opted-out client or a missing
     * config drop it, and any exception is logged rather than thrown.
     */
    fun captureLog(message: String, level: hu1, attributes: Map<String, Any?>?, traceId: String?, spanId: String?, traceFlags: Int?) {
        val instance = cs1.c0
        try {
            if (!instance.e()) {
                return
            }
            val config = instance.d
            if (config == null || instance.I() || message.isBlank()) {
                return
            }
            val activeFlags = instance.B()?.i() ?: emptyList()
            val safeAttributes = if (attributes != null) cs1.s(attributes) else emptyMap<String, Any?>()
            val distinctId = instance.y()
            // A blank distinct id is sent as null.
            val finalDistinct = if (!distinctId.isBlank()) distinctId else null
            val uuid: UUID? = hx1.b()
            val sessionId = uuid?.toString()
            val screenName = instance.J
            val status = if (hx1.h) "background" else "foreground"
            val timestamp = da4.l(config.U)
            var logRecord: fu1? = fu1(
                message, level, safeAttributes, traceId, spanId, traceFlags,
                finalDistinct, sessionId, screenName, activeFlags, status, timestamp, timestamp
            )
            val callbacks = config.t.k
            // A blank message has already returned above, so with no callbacks the record always
            // survives this check.
            if (callbacks.isEmpty()) {
                if (message.isBlank()) {
                    logRecord = null
                }
            } else {
                val iterator = callbacks.iterator()
                if (!iterator.hasNext()) {
                    if (message.isBlank()) {
                        logRecord = null
                    }
                } else {
                    // No beforeSend callback type exists in this build: any entry fails the cast,
                    // and a null entry fails like a call on null, dropping the record.
                    if (iterator.next() != null) {
                        throw ClassCastException()
                    }
                    try {
                        throw NullPointerException()
                    } catch (t: Throwable) {
                        instance.S("Error in beforeSend function: " + t.javaClass.simpleName)
                    }
                    logRecord = null
                }
            }
            if (logRecord != null && instance.k(config)) {
                instance.H?.add(logRecord)
            }
        } catch (t: Throwable) {
            instance.S("captureLog failed: " + t.javaClass.simpleName)
        }
    }

    /**
     * Flushes, stops every queue and clears session, flag, step and callback state, all under
     * instance.b. The token is removed from cs1.d0, so setup may later run again with the same
     * token. Errors are logged.
     */
    fun close() {
        val instance = cs1.c0
        if (instance.e()) {
            s74.a(instance.d)
        }
        synchronized(instance.b) {
            try {
                if (instance.e()) {
                    // b() is the flush that flush() also calls. It runs before the queues are
                    // stopped.
                    instance.b()
                    instance.a = false
                    val config = instance.d
                    if (config != null) {
                        cs1.d0.remove(config.E)
                        instance.c0()
                    }
                    instance.e?.stop()
                    instance.G?.stop()
                    instance.H?.stop()
                    val pushSync = instance.I
                    // The push sync is marked and reset before its reference is dropped, in case
                    // other code still holds it.
                    if (pushSync != null) {
                        pushSync.n = true
                        pushSync.k = 0
                        pushSync.o = null
                    }
                    instance.I = null
                    instance.O.clear()
                    instance.J = null
                    synchronized(instance.D) {
                        instance.E = null
                        instance.F = false
                    }
                    hx1.i = null
                    val steps = instance.T
                    if (steps != null) {
                        synchronized(steps.d) {
                            steps.e.clear()
                            steps.f = 0
                        }
                    }
                    instance.T = null
                    instance.v()
                }
            } catch (e: Throwable) {
                instance.d?.G?.e("Close failed: $e.")
            }
        }
    }

    fun flush() {
        cs1.c0.b()
    }

    /**
     * Returns the results for every key in the flag map, skipping keys with no result. It returns
     * null when the client is not set up or the flag map is missing, and an empty list when the
     * map is empty.
     */
    fun getFeatureFlagResults(): List<oi0>? {
        val instance = cs1.c0
        if (!instance.e()) {
            return null
        }
        val featureFlags = instance.B()
        val value = if (featureFlags != null) wt1.a(featureFlags) else null
        val flagMap = value as? Map<*, *> ?: return null
        val list = ArrayList<oi0>()
        for (entry in flagMap.entries) {
            // B() is called again for each key, so a flag component replaced during the loop is
            // used from that point on.
            val currentFlags = instance.B()
            val result = if (currentFlags != null) wt1.b(currentFlags, entry.key as String) else null
            if (result != null) {
                list.add(result)
            }
        }
        return list
    }

}
