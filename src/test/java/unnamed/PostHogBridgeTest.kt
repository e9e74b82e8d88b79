/*
 * Drives one shared bridge and its client under Robolectric through setup, event capture, feature
 * flags, opt-out, reset, logs and exception steps, plus unrelated adapter methods on the same
 * class. Every test reaches the same client through cs1.c0, so the @After close is what lets the
 * next test call setup again. Results are read by flushing the client's queue and collecting the
 * batches its api received, by reading stored values through ft.P!!.b, and from Robolectric's
 * captured log lines per tag. The last tests call static helpers for text deletion, name parsing,
 * retry decisions and a timeout watchdog.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.google.android.gms.tasks.TaskCompletionSource
import com.posthog.PostHogOnFeatureFlags
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PostHogBridgeTest {
    private val bridge = PostHogBridge.typeOne
    private val client = cs1.c0

    @After
    fun close() = bridge.close()

    /**
     * Builds a config for the token, sets P and d, then applies the test's own changes, so every
     * adjustment is in place before setup is called.
     */
    private fun setup(token: String = "phc_test", change: ft1.() -> Unit = {}): ft1 =
        ft1(token).apply { P = tu(); d = false; change() }.also { bridge.setup(it) }

    /**
     * The queue is taken from client.e before flushing; the result is every event its api received
     * across all batches, in batch order.
     */
    private fun flushed() = client.e!!.let { queue -> bridge.flush(); queue.api.batches.flatten() }

    /**
     * Posts a marker task and waits up to five seconds for it to run; callers use it to let work
     * already handed to that executor finish first, which holds when the executor runs tasks in
     * order.
     */
    private fun drain(executor: Executor) = CountDownLatch(1).also { done -> executor.execute { done.countDown() } }.await(5, TimeUnit.SECONDS)

    private fun logs(tag: String = "PostHog") = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun setupThenCaptureGroupAliasAndFlushHandTheQueuedEventsToTheApi() {
        val ft = setup()
        bridge.n("Button Tapped", null, mapOf("button" to "ok"), null, null, null)
        bridge.groupIdentify("company", "acme", mapOf("plan" to "pro"))
        bridge.alias("user-7")
        // The same person properties are set twice, yet only one $set event is expected after the
        // flush.
        bridge.setPersonProperties(mapOf("name" to "Ayşe"), null)
        bridge.setPersonProperties(mapOf("name" to "Ayşe"), null)
        val events = flushed()
        events.forEach { println("event ${it.event} ${it.distinctId} ${it.properties}") }

        // No identify call is made, so every event is expected to carry the stored anonymous id as
        // its distinct id.
        val anonymousId = ft.P!!.b(null, "anonymousId")
        assertEquals(listOf("Button Tapped", "\$groupidentify", "\$create_alias", "\$set"), events.map { it.event })
        assertTrue(events.all { it.distinctId == anonymousId })
        assertEquals("ok", events[0].properties!!["button"])
        val group = events[1].properties!!
        assertEquals(listOf("company", "acme", mapOf("plan" to "pro"), mapOf("company" to "acme")),
            listOf(group["\$group_type"], group["\$group_key"], group["\$group_set"], group["\$groups"]))
        // Keys starting with $ are filtered out, leaving only the alias and the distinct id it is
        // attached to.
        assertEquals(mapOf("alias" to "user-7", "distinct_id" to anonymousId), events[2].properties!!.filterKeys { !it.startsWith("$") })
        assertEquals(mapOf("name" to "Ayşe"), events[3].properties!!["\$set"])
        // groupIdentify also stores the group type and key under groups.
        assertEquals(mapOf("company" to "acme"), ft.P!!.b(null, "groups"))
        assertEquals(true, ft.P!!.b(null, "personProcessingEnabled"))
        assertTrue(client.e!!.events.isEmpty())
    }

    @Test
    fun flagsLoadFromTheApiAndAreLookedUpReportedAndCaptured() {
        at1.server["phc_flags"] = mapOf("beta" to "v2", "off" to false)
        val loaded = CountDownLatch(1)
        val ft = setup("phc_flags") { d = true; n = object : PostHogOnFeatureFlags { override fun loaded() = loaded.countDown() } }
        // Lookups start only after the loaded callback fires, and the wait is bounded at five
        // seconds.
        assertTrue(loaded.await(5, TimeUnit.SECONDS))

        assertEquals("v2", bridge.getFeatureFlagResult("beta", false)!!.c)
        assertEquals(false, bridge.getFeatureFlagResult("off", null)!!.b)
        // Looking up off a second time must not add another $feature_flag_called event; the
        // flushed list holds one.
        bridge.getFeatureFlagResult("off", null)
        assertNull(bridge.getFeatureFlagResult("gone", false))
        assertEquals(listOf("beta", "off"), bridge.getFeatureFlagResults()!!.map { it.a }.sorted())
        assertEquals(mapOf("beta" to "v2", "off" to false), ft.P!!.b(null, "featureFlags"))
        bridge.captureFeatureView("beta", null)
        bridge.captureFeatureInteraction("off", null)
        // new is not among the loaded flags, yet its interaction is still captured, with true as
        // the $set value in place of a variant.
        bridge.captureFeatureInteraction("new", null)

        val events = flushed()
        assertEquals(listOf("\$feature_flag_called", "\$feature_view", "\$feature_interaction", "\$feature_interaction"), events.map { it.event })
        assertEquals(mapOf("\$feature_flag" to "off", "\$feature_flag_response" to false), events[0].properties!!.filterKeys { it.startsWith("\$feature") })
        assertEquals(mapOf("feature_flag" to "beta", "feature_flag_variant" to "v2", "\$set" to mapOf("\$feature_view/beta" to "v2")),
            events[1].properties!!.filterKeys { it != "\$session_id" })
        assertEquals(mapOf("\$feature_interaction/off" to false), events[2].properties!!["\$set"])
        assertEquals(mapOf("\$feature_interaction/new" to true), events[3].properties!!["\$set"])
    }

    @Test
    fun setupOptOutResetAndCloseKeepTheClientState() {
        // A blank token leaves the client disabled and logs why instead of throwing.
        setup("  ")
        assertFalse(client.e())
        assertTrue(logs().any { it.startsWith("PostHog SDK is disabled") })

        val ft = setup()
        drain(client.I!!.c)
        // A second setup while already set up is refused with a log line, and the assertions below
        // keep reading the first config.
        bridge.setup(ft1("phc_test").apply { G = jv0(this, 29) })
        assertTrue(logs().contains("Setup called despite already being setup!"))
        // Writing distinctId through setProperty is expected to leave it null, while an ordinary
        // key such as custom is stored.
        bridge.setProperty("mine", "distinctId")
        bridge.setProperty(1, "custom")
        assertEquals(listOf(null, 1), listOf(ft.P!!.b(null, "distinctId"), ft.P!!.b(null, "custom")))

        bridge.optOut()
        drain(client.I!!.c)
        assertEquals(true, ft.P!!.b(null, "opt-out"))
        bridge.groupIdentify("company", "acme", null)
        // Both calls made while opted out are expected to be dropped with a log line; only the
        // group call made after optIn reaches the flush.
        bridge.n("Hidden", null, null, null, null, null)
        assertTrue(logs().contains("PostHog is in OptOut state."))
        bridge.optIn()
        assertEquals(false, ft.P!!.b(null, "opt-out"))
        bridge.groupIdentify("company", "acme", null)
        assertEquals(listOf("\$groupidentify"), flushed().map { it.event })

        // before keeps the id from y(), so the change after reset and the push requests made for
        // the old id can be checked.
        val before = client.y()
        ft.P!!.a("1.0", "version")
        bridge.reset()
        // reset keeps version but clears custom and groups.
        assertEquals(listOf("1.0", null, null), listOf("version", "custom", "groups").map { ft.P!!.b(null, it) })
        assertNotEquals(before, client.y())
        val push = client.I!!
        drain(push.c)
        // push.requests records one subscribe and two unsubscribe calls, all for the id from
        // before reset.
        assertEquals(listOf("subscribe $before", "unsubscribe $before", "unsubscribe $before"), push.requests)

        bridge.close()
        assertFalse(client.e())
        // close is expected to set push.n and turn the client off, and a fresh setup turns it back
        // on.
        assertTrue(push.n)
        setup()
        assertTrue(client.e())
    }

    @Test
    fun logsAndExceptionStepsAreKeptUnderTheirRules() {
        setup { w.e = ut1(true, 10) }
        // The number attribute is stored as is, while the Intent is stored as its toString text.
        bridge.captureLog("hi", hu1.INFO, mapOf("k" to 1, "at" to Intent("x")), null, null, null)
        // A blank body produces no record, so records holds exactly one entry.
        bridge.captureLog(" ", hu1.INFO, null, null, null, null)
        val record = client.H!!.records.single()
        assertEquals(listOf("hi", "foreground", 1, "Intent { act=x }"),
            listOf(record.body, record.appState, record.attributes["k"], record.attributes["at"]))

        // Only the shorter step is kept under this configuration, and optOut below clears the kept
        // steps.
        bridge.addExceptionStep("12345678", null)
        bridge.addExceptionStep("abcd", null)
        assertEquals(listOf("abcd"), client.T!!.e.map { it.first })
        bridge.optOut()
        assertTrue(client.T!!.e.isEmpty())
        bridge.close()

        // With a zero size no step buffer is created, and adding null to t.k is expected to log an
        // error in beforeSend and drop the log record.
        setup { w.e = ut1(true, 0); t.k.add(null) }
        assertNull(client.T)
        bridge.captureLog("hi", hu1.INFO, null, null, null, null)
        assertTrue(client.H!!.records.isEmpty())
        assertTrue(logs().containsAll(listOf("Exception steps disabled: maxBytes (0) must be greater than 0.",
            "Error in beforeSend function: NullPointerException")))
    }

    @Test
    fun adaptersRegisterEncodersLookUpAlgorithmsAndWrapResults() {
        // Each configure call fills a fresh jd0, and the two bridge variants register different
        // numbers of encoders.
        val first = jd0().also { PostHogBridge.typeOne.configure(it) }.encoders
        val other = jd0().also { PostHogBridge.typeTwo.configure(it) }.encoders
        assertEquals(listOf(20, 141), listOf(first.size, other.size))
        assertSame(af.a, first[eg::class.java])
        assertSame(kw3.a, other[z74::class.java])

        assertEquals("EC", (bridge.f("EC", null) as KeyPairGenerator).algorithm)
        assertEquals("RSA", (bridge.g("RSA", null) as KeyFactory).algorithm)
        // Two get() calls are expected to return values whose a are different objects.
        assertNotSame((bridge.get() as u31).a, (bridge.get() as u31).a)
        bridge.k(1, null)
        bridge.k(7, IOException("disk"))
        bridge.h()
        // k(1, null), k(7, ...) and h() each log one named result under ProfileInstaller in call
        // order, and the second line keeps the IOException that was passed in.
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs("ProfileInstaller"))
        assertEquals("disk", ShadowLog.getLogsForTag("ProfileInstaller")[1].throwable.message)
        assertTrue(bridge.p() is TreeMap<*, *> && PostHogBridge(11).p() is LinkedHashSet<*>)
        assertEquals(listOf<Byte>(2, 3), bridge.a(byteArrayOf(1, 2, 3), 1, 2).toList())

        val opened = Intent("open")
        val task = { b: Bundle -> TaskCompletionSource<Any?>().apply { setResult(b) }.task }
        // then unwraps the task's Bundle: an Intent under notification_data comes back wrapped in
        // e10, and a Bundle without it gives null.
        assertSame(opened, (bridge.then(task(Bundle().apply { putParcelable("notification_data", opened) })) as e10).a)
        assertNull(bridge.then(task(Bundle())))

        val container = s12()
        // create throws until the container holds an Executor under the v32 key built from ij and
        // Executor; after that it returns a coroutine dispatcher.
        assertThrows(IllegalArgumentException::class.java) { bridge.create(container) }
        container.components[v32(ij::class.java, Executor::class.java)] = Executor { it.run() }
        assertTrue(bridge.create(container) is ExecutorCoroutineDispatcher)
    }

    @Test
    fun deleteAroundTheCursorTakesWholeCodePointsAndWidensToSpans() {
        // Places the cursor and, when given, one exclusive span from span.first to span.last, so
        // 2..4 covers indices 2 and 3, the two UTF-16 units of the emoji.
        fun text(s: String, cursor: Int, span: IntRange?) = SpannableStringBuilder(s).apply {
            Selection.setSelection(this, cursor)
            if (span != null) setSpan(cn2(), span.first, span.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val rc = rc0()
        // In ab😀cd the emoji takes indices 2 and 3; with the cursor at 4, deleting one before the
        // cursor removes both units, leaves abcd and counts one batch.
        val emoji = text("ab😀cd", 4, 2..4)
        assertTrue(PostHogBridge.deleteSurroundingGraphemes(rc, emoji, 1, 0, true))
        assertEquals("abcd" to 1, emoji.toString() to rc.batches)
        val split = text("ab😀cd", 3, 2..4)
        // A cursor at 3 falls between the two surrogate halves, so the call returns false.
        assertFalse(PostHogBridge.deleteSurroundingGraphemes(rc, split, 1, 0, true))
        val plain = text("ab😀cd", 4, null)
        // Without a span the call returns false and leaves both the text and the batch count
        // unchanged.
        assertFalse(PostHogBridge.deleteSurroundingGraphemes(rc, plain, 1, 0, true))
        assertEquals("ab😀cd" to 1, plain.toString() to rc.batches)
        val units = text("abcdefg", 5, 2..7)
        // With the last argument false and a span from 2 to 7, deleting one before the cursor at 5
        // widens to the whole span and leaves ab.
        assertTrue(PostHogBridge.deleteSurroundingGraphemes(rc, units, 1, 0, false))
        assertEquals("ab", units.toString())
    }

    @Test
    fun expectNamePromotesNamesAndRejectsOtherTokens() {
        // Each quoting style of the name leaves its own value in o: double quotes 9, single quotes
        // 8, unquoted 10.
        val states = listOf("\"a\": 1", "'a' : 1", "a:1").map { e51(it).apply { PostHogBridge.expectName(this) }.o }
        assertEquals(listOf(9, 8, 10), states)
        val notName = assertThrows(IllegalStateException::class.java) { PostHogBridge.expectName(e51("true")) }
        // A token that is not a name throws, and the message gives the token kind, the position
        // and the path.
        assertEquals("Expected a name but was BOOLEAN at line 1 column 1 path $", notName.message)

        val tree = l51(mapOf("a" to 1).entries.iterator())
        PostHogBridge.expectName(tree)
        // On the tree reader the stack above its first slot is expected to hold the value 1, then
        // d51 of the key.
        assertEquals(listOf(1, d51("a")), tree.stack.drop(1))
        // A reader built from a Map instead of an entry iterator is expected to throw.
        assertThrows(IllegalStateException::class.java) { PostHogBridge.expectName(l51(mapOf("a" to 1))) }
    }

    @Test
    fun retriesFollowTheErrorKindCountAndTimeLimit() {
        assertTrue(PostHogBridge.shouldRetry(2, 5, 1_000_000_000L, false, false, null))
        assertFalse(PostHogBridge.shouldRetry(0, 2, 1_000_000_000L, false, false, null))
        assertTrue(PostHogBridge.shouldRetry(4, 1, 6_000_000_000L, false, false, null))
        // The same arguments that retry above are refused once lb0(5_000_000_000L) is passed as
        // the last argument.
        assertFalse(PostHogBridge.shouldRetry(4, 1, 6_000_000_000L, false, false, lb0(5_000_000_000L)))
        assertFalse(PostHogBridge.shouldRetry(4, 1, 11_000_000_000L, false, false, lb0(20_000_000_000L)))
        assertFalse(PostHogBridge.shouldRetry(3, 2, 0L, true, false, null))
        assertFalse(PostHogBridge.shouldRetry(10, 0, 0L, false, false, null))
        assertFalse(PostHogBridge.shouldRetry(9, 0, 0L, false, false, null))
        // Across all the calls above, exactly one line is logged under CXCP, and it starts with
        // Unexpected CameraError.
        assertTrue(logs("CXCP").single().startsWith("Unexpected CameraError"))
        assertFalse(PostHogBridge.isResumeMode(1, true))
    }

    @Test
    fun watchdogKeepsTimeoutsSortedAndHandsOutExpiredOnes() {
        val later = pc()
        val expired = pc().apply { deadline = System.nanoTime() - 1 }
        val start = System.nanoTime()
        // Enqueueing later with five seconds sets later.g between 5 and 5.5 seconds after start,
        // and a daemon thread named Okio Watchdog is expected to exist.
        PostHogBridge.enqueue(later, 5_000_000_000L, false)
        // The checks run with pc.h held, and the finally releases it even when an assertion fails.
        pc.h.lock()
        try {
            assertTrue(later.g - start in 5_000_000_000L..5_500_000_000L)
            assertTrue(Thread.getAllStackTraces().keys.any { it.name == "Okio Watchdog" && it.isDaemon })
            // expired already has a past deadline, so it is placed at the head ahead of later.
            PostHogBridge.enqueue(expired, 0L, true)
            assertSame(expired, pc.l!!.f)
            // awaitNext hands back the expired head, sets its e to 2 and leaves later at the head.
            assertSame(expired, PostHogBridge.awaitNext())
            assertEquals(2, expired.e)
            assertSame(later, pc.l!!.f)
        } finally {
            pc.h.unlock()
        }
    }
}
