/*
 * Tests the Flutter side of the PostHog integration under Robolectric. It covers how a core
 * subclass builds and flushes events and filters flag properties, how ignored exception types are
 * matched along the cause chain, how replay and survey options are applied, and how the
 * main-thread capture task hands back a bitmap. All tests share one config whose logger records
 * messages in logged, so log output is compared directly. Config handlers are built by reflection
 * and called as functions, and replay changes posted to the main looper can only be read after the
 * looper is idled.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.posthog.internal.PostHogLogger
import com.posthog.internal.PostHogQueueInterface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class PostHogFlutterTest {
    private val logged = mutableListOf<String>()
    /**
     * Every message the logger receives is appended to logged, which later assertions compare
     * exactly, so a test fails on any extra line.
     */
    private val config = PostHogConfigImpl("phc_test").apply {
        logger = object : PostHogLogger {
            override fun log(message: String) { logged.add(message) }
            override fun isEnabled() = true
        }
    }
    private val plugin = FlutterBridgePlugin(MethodChannel(BinaryMessenger(), "posthog_flutter"), "4.0.0")

    /**
     * Core sets config, the setup flag and the flusher directly, and reports feature flags as
     * local, so no setup call is needed.
     */
    private class Core(config: PostHogConfigImpl, setup: Boolean, queue: PostHogQueueInterface? = null) : PostHogCore() {
        init {
            this.config = config
            isSetup = setup
            flusher = queue
        }

        override fun isFeatureFlagsLocal() = true
    }

    @Suppress("UNCHECKED_CAST")
    private fun handler(kind: Int): (Any?) -> Any? =
        Class.forName("unnamed.FlutterConfigHandler").declaredConstructors.single().run {
            isAccessible = true
            newInstance(kind, config, plugin) as (Any?) -> Any?
        }

    @Test
    fun coreTagsFlutterEventsFlushesWhenSetUpAndFiltersFlagProperties() {
        config.flutterPlugins.add(plugin)
        config.session = SessionClock(Date(5))
        val core = Core(config, false)
        // Application Installed gets $flutter_version from the registered plugin and keeps its
        // explicit timestamp Date(0), while Tapped below gets no version.
        val installed = core.buildEvent("Application Installed", "u1", mutableMapOf(), Date(0))!!
        assertEquals(mapOf("\$flutter_version" to "4.0.0") to Date(0), installed.properties to installed.timestamp)
        // With a null timestamp the event takes Date(5) from the SessionClock.
        val tapped = core.buildEvent("Tapped", "u1", mutableMapOf(), null)!!
        assertEquals(emptyMap<String, Any>() to Date(5), tapped.properties to tapped.timestamp)

        var flushes = 0
        val queue = object : PostHogQueueInterface {
            override fun add(event: com.posthog.PostHogEvent) {}
            override fun flush() { flushes++ }
            override fun start() {}
            override fun stop() {}
            override fun clear() {}
        }
        // Flushing before setup only logs Setup isn't called. and never reaches the queue; once
        // set up, one flush reaches it once.
        Core(config, false, queue).flush()
        assertEquals(listOf("Setup isn't called."), logged)
        Core(config, true, queue).flush()
        assertEquals(1, flushes)

        val props = mapOf("\$feature_flag" to "f", "custom" to 1, "\$feature_flag_has_experiment" to false)
        // For $feature_flag_called with has_experiment false, only the $feature_flag keys survive
        // and custom is dropped.
        assertEquals(setOf("\$feature_flag", "\$feature_flag_has_experiment"), core.filterFeatureFlagProperties("\$feature_flag_called", props).keys)
        val experiment = props + ("\$feature_flag_has_experiment" to true)
        // When has_experiment is true, or for any other event name, the same map instance comes
        // back unfiltered.
        assertSame(experiment, core.filterFeatureFlagProperties("\$feature_flag_called", experiment))
        assertSame(props, core.filterFeatureFlagProperties("other", props))
    }

    @Test
    fun ignoredExceptionsAreFoundAlongTheCauseChainAndLoopsEnd() {
        val core = Core(config, true)
        val thread = Thread.currentThread()
        assertFalse(core.shouldIgnoreException(UncaughtExceptionWrapper(IllegalArgumentException("x", IllegalStateException("y")), thread, true)))
        config.ignoredExceptions = ExceptionMatcher(setOf(IllegalStateException::class.java))
        // The top exception is IllegalArgumentException, so the match comes from its
        // IllegalStateException cause.
        assertTrue(core.shouldIgnoreException(UncaughtExceptionWrapper(IllegalArgumentException("x", IllegalStateException("y")), thread, true)))
        assertEquals(listOf("Skipping \$exception: java.lang.IllegalStateException (or a cause in its chain) matches ignoredExceptionTypes"), logged)
        assertFalse(core.shouldIgnoreException(UncaughtExceptionWrapper(RuntimeException("z"), thread, false)))
        val a = Exception("a")
        val b = Exception("b", a)
        a.initCause(b)
        // a and b are each other's cause; the walk is expected to end with false instead of
        // looping forever.
        assertFalse(core.shouldIgnoreException(UncaughtExceptionWrapper(a, thread, true)))
    }

    @Test
    fun replayOptionsAreClampedAndTheCaptureModeIsPostedByKind() {
        val options = config.sessionReplayConfig
        // Out-of-range values are clamped: quality 150 becomes 100 and scale 0.05 becomes 0.1;
        // rgb565 maps to RGB_565, captureTouches reads true, and maskAllTexts stays true although
        // false was passed.
        handler(0)(mapOf("screenshotCompressionQuality" to 150, "screenshotColorMode" to "rgb565", "screenshotScale" to 0.05,
            "sampleRate" to 0.5, "throttleDelayMs" to 250, "captureTouches" to "yes", "maskAllTexts" to false))
        // Idling the main looper runs the posted capture mode update before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(100, ColorMode.RGB_565, 0.1f, 0.5, 250L, true, true, 2),
            listOf(options.screenshotCompressionQuality, options.screenshotColorMode, options.screenshotScale, options.sampleRate,
                options.throttleDelayMs, options.captureTouches, options.maskAllTexts, plugin.captureMode))

        config.sessionReplay = true
        // With sessionReplay on and captureNativeScreens set, -5.5 clamps to 0, a NaN scale
        // becomes null, the missing color mode falls back to ARGB_8888, maskAllTexts false is
        // applied and the capture mode becomes 0.
        handler(0)(mapOf("screenshotCompressionQuality" to -5.5, "screenshotScale" to Double.NaN, "captureNativeScreens" to true, "maskAllTexts" to false))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, ColorMode.ARGB_8888, null, false, 0), listOf(options.screenshotCompressionQuality,
            options.screenshotColorMode, options.screenshotScale, options.maskAllTexts, plugin.captureMode))
        // An empty map is expected to leave capture mode 1.
        handler(0)(emptyMap<String, Any>())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, plugin.captureMode)
    }

    @Test
    fun surveysToggleMakesOrReusesTheDelegateOnThePluginChannel() {
        // Turning surveys on creates the delegate, registers it in surveysConfig and gives it the
        // plugin channel and a loader.
        handler(1)(true)
        val delegate = plugin.surveys!!
        assertEquals(listOf(true, delegate, plugin.channel, true), listOf(config.surveys, config.surveysConfig.surveysDelegate, delegate.channel, delegate.loader != null))
        handler(1)(false)
        assertFalse(config.surveys)
        delegate.channel = null
        // Turning surveys on again reuses the same delegate and restores the plugin channel after
        // it was cleared.
        handler(1)(true)
        assertSame(delegate, plugin.surveys)
        assertSame(plugin.channel, delegate.channel)
    }

    @Test
    fun captureHopPublishesOnceAndAlwaysReleasesTheLatch() {
        val integration = SessionReplayIntegration(config)
        val delivered = mutableListOf<Bitmap>()
        val callback = object : CaptureCallback {
            override fun onSuccess(bitmap: Bitmap) { delivered.add(bitmap) }
        }
        // Runs one capture hop inline and returns what was published in ref together with the
        // latch's remaining count.
        fun hop(view: View, alreadyHandled: Boolean): Pair<MaskedBitmap?, Long> {
            val ref = Ref.ObjectRef<MaskedBitmap?>()
            val latch = CountDownLatch(1)
            MainThreadCaptureTask(integration, view, callback, ref, AtomicBoolean(alreadyHandled), latch, 1).run()
            return ref.element to latch.count
        }
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 8, 6) }
        // When not already handled, the bitmap is only published in ref, sized to the 8 by 6
        // layout, and the callback receives nothing.
        val (item, count) = hop(view, false)
        assertEquals(Triple(8, 6, 0L), Triple(item!!.masked.width, item.masked.height, count))
        assertTrue(delivered.isEmpty())
        // When the AtomicBoolean is already set, the hop hands the masked bitmap to the callback.
        val (late, _) = hop(view, true)
        assertEquals(listOf(late!!.masked), delivered)

        val broken = object : View(RuntimeEnvironment.getApplication()) {
            override fun draw(canvas: Canvas) = throw IllegalStateException("no surface")
        }.apply { layout(0, 0, 4, 4) }
        // A draw that throws leaves ref null but still counts the latch down, and the failure is
        // logged.
        assertEquals(null to 0L, hop(broken, true))
        assertEquals(listOf("Session Replay main-thread hop failed: java.lang.IllegalStateException: no surface"), logged)

        val generator = ApiCallbackGenerator()
        val entry = mapOf("k" to 1).entries.single()
        // Built with this argument list, the task appends the map entry to the generator's
        // entries.
        MainThreadCaptureTask(generator, ServerResponse(), ServerResponse(), ResponseState(), ResponseState(), entry, 0).run()
        assertEquals(listOf(entry), generator.entries)
    }
}
