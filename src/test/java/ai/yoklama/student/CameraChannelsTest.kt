/*
 * Checks the camera plugin's pigeon messaging against a LoopbackMessenger, with no Flutter engine
 * running. It covers Kotlin-created instances announced to Dart, Dart calls routed to API objects
 * by instance id, and the roles PigeonChannelDispatcher takes depending on the object it wraps and
 * its integer kind. Every test shares one registrar, whose instanceManager maps ids to objects.
 * They also share one results list that the collect callback appends to, so lastError reads the
 * newest result.
 */
package ai.yoklama.student

import android.graphics.Bitmap
import android.os.Looper
import android.util.Range
import android.util.Size
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.*
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The camera plugin's pigeon channel code and PigeonChannelDispatcher's roles. */
@RunWith(RobolectricTestRunner::class)
class CameraChannelsTest {
    /**
     * Pigeon channel names are this prefix plus Class.method, for example Recording.pause.
     */
    private val prefix = "dev.flutter.pigeon.camera_android_camerax."
    private val messenger = LoopbackMessenger()
    private val registrar = ProxyApiRegistrar(messenger)
    private val results = ArrayList<Result<*>>()
    /**
     * Casts each callback value to Result, so a failed send shows up as a failure holding a
     * PigeonError.
     */
    private val collect = ResultCallback { results.add(it as Result<*>) }
    private fun lastError() = results.last().exceptionOrNull() as PigeonError

    @Test
    fun announcesNativeInstancesToDart() {
        val sent = ArrayList<Any?>()
        val channel = prefix + "Camera2CameraControl.pigeon_newInstance"
        // Records each new-instance message and replies with an empty list, which counts as
        // success.
        messenger.setMessageHandler(channel) { message, reply -> sent.add(message); reply.reply(listOf<Any>()) }
        val api = CameraControlProxy(registrar)
        val control = Camera2Control()
        api.sendNewInstance(control, collect)
        // Announcing the same object twice sends only one message, carrying 65536, the id this
        // fresh registrar gives the first Kotlin-created instance.
        api.sendNewInstance(control, collect)
        assertEquals(listOf(listOf(65536L)), sent)
        assertTrue(results.all { it.isSuccess })
        assertTrue(registrar.instanceManager.getInstance(65536L) === control)

        // A three-element reply is read as code, message and details, so the send fails with code
        // "bad".
        messenger.setMessageHandler(channel) { _, reply -> reply.reply(listOf("bad", "no", null)) }
        api.sendNewInstance(Camera2Control(), collect)
        assertEquals("bad", lastError().code)

        // No handler listens on FallbackStrategy's channel, so the send fails with channel-error
        // naming that channel.
        val fallback = object : FallbackControlApi(registrar) {}
        fallback.sendNewInstance(FallbackStrategyInstance(), collect)
        assertEquals("channel-error", lastError().code)
        assertTrue(lastError().message!!.contains("FallbackStrategy.pigeon_newInstance"))

        // With ignoreCallsToDart set, the send fails with its own code instead of reaching the
        // channel.
        registrar.ignoreCallsToDart = true
        fallback.sendNewInstance(FallbackStrategyInstance(), collect)
        assertEquals("ignore-calls-error", lastError().code)
    }

    @Test
    fun decodesNewInstanceRepliesByKind() {
        val channels = HashSet<String>()
        // For each kind, an empty reply succeeds and a null reply fails. The 14 distinct error
        // messages show that each kind names its own pigeon_newInstance channel.
        for (kind in listOf(14, 15, 16, 17, 18, 19, 20, 21, 22, 24, 25, 26, 28, 99)) {
            val dispatcher = PigeonChannelDispatcher(collect, kind)
            dispatcher.onReply(listOf<Any>())
            assertTrue(results.last().isSuccess)
            dispatcher.onReply(null)
            assertEquals("channel-error", lastError().code)
            channels.add(lastError().message!!)
        }
        assertEquals(14, channels.size)
        assertTrue(channels.all { it.contains(".pigeon_newInstance") })
    }

    @Test
    fun recordingChannelsCallTheApiByInstanceId() {
        val calls = ArrayList<String>()
        val api = object : RecordingApi(registrar) {
            override fun close(recording: Any?) { calls.add("close $recording") }
            override fun pause(recording: Any?) { calls.add("pause $recording") }
            override fun resume(recording: Any?) { calls.add("resume $recording") }
            override fun stop(recording: Any?): Unit = throw IllegalStateException("not recording")
        }
        // Registers "rec" as a Dart-created instance under id 3, which the messages below pass as
        // their only argument.
        registrar.instanceManager.addDartCreatedInstance("rec", 3L)
        CameraRecordingChannels.setUp(messenger, api)
        val replies = ArrayList<Any?>()
        // close, pause and resume reply [null]. The exception from stop comes back as a list
        // starting with the exception's simple class name and its toString.
        for (method in listOf("close", "pause", "resume", "stop")) messenger.send(prefix + "Recording.$method", listOf(3L)) { replies.add(it) }
        assertEquals(listOf("close rec", "pause rec", "resume rec"), calls)
        assertEquals(listOf(null), replies[1])
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: not recording"), (replies[3] as List<*>).take(2))

        // Setting up with a null API removes the handlers: the send gets a null reply and the API
        // isn't called again.
        CameraRecordingChannels.setUp(messenger, null)
        messenger.send(prefix + "Recording.pause", listOf(3L)) { replies.add(it) }
        assertNull(replies.last())
        assertEquals(3, calls.size)
    }

    @Test
    fun registersDartCreatedInstances() {
        val replies = ArrayList<Any?>()
        // Kind 23 on IntegerRangeProxyApi reads [id, lower, upper], stores Range(15, 30) under id
        // 7 and replies [null].
        PigeonChannelDispatcher(IntegerRangeProxyApi(registrar), 23).onMessage(listOf(7L, 15L, 30L)) { replies.add(it) }
        assertEquals(listOf(null), replies.last())
        assertEquals(Range(15, 30), registrar.instanceManager.getInstance(7L))
        // Registering id 7 a second time replies with an error list naming
        // IllegalArgumentException.
        PigeonChannelDispatcher(IntegerRangeProxyApi(registrar), 23).onMessage(listOf(7L, 1L, 2L)) { replies.add(it) }
        assertEquals("IllegalArgumentException", (replies.last() as List<*>)[0])

        // Kind 0 on SizeProxyApi reads [id, width, height]. Kind 13 on a CameraServiceHolder
        // stores a ConfigureCallback tied to that same holder.
        PigeonChannelDispatcher(SizeProxyApi(registrar), 0).onMessage(listOf(8L, 640L, 480L)) { replies.add(it) }
        assertEquals(Size(640, 480), registrar.instanceManager.getInstance(8L))
        val holder = CameraServiceHolder(registrar)
        PigeonChannelDispatcher(holder, 13).onMessage(listOf(9L)) { replies.add(it) }
        assertTrue((registrar.instanceManager.getInstance(9L) as ConfigureCallback).holder === holder)
    }

    @Test
    fun keyEventReplyScannerCloseAndFailureCount() {
        val handled = ArrayList<Boolean>()
        // Kind 3 wraps a kind-0 dispatcher around the callback. The reply's handled flag is passed
        // on, and a missing flag or a null reply counts as false.
        val keyReply = PigeonChannelDispatcher(PigeonChannelDispatcher(KeyHandledCallback { handled.add(it) }, 0), 3)
        keyReply.onReply(JSONObject("{\"handled\":true}"))
        keyReply.onReply(JSONObject("{}"))
        keyReply.onReply(null)
        assertEquals(listOf(true, false, false), handled)

        val scanner = BarcodeScanning.getClient()
        val image = InputImage.fromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0)
        // Once the dispatcher sees the scan task complete, the scanner no longer works, so a later
        // process call is not successful.
        PigeonChannelDispatcher(scanner, 0).onComplete(scanner.process(image))
        assertFalse(scanner.process(image).isSuccessful)

        val seen = ArrayList<Int>()
        val counter = object : CounterHolder() {
            override fun recordFailure(event: FailureEvent) { seen.add(failureCount) }
        }
        // failureCount is already incremented when recordFailure runs, so two failures record 1
        // and then 2.
        repeat(2) { PigeonChannelDispatcher(counter, 0).onFailure(FailureEvent()) }
        assertEquals(listOf(1, 2), seen)
    }

    @Test
    fun fetchZoomAndSuccessHandOn() {
        val fetched = CountDownLatch(1)
        val request = FetchRequest()
        val target = object : FetchTarget {
            override fun fetch(request: FetchRequest) { if (Looper.myLooper() != Looper.getMainLooper()) fetched.countDown() }
            override fun toString() = "T"
        }
        // onFetch returns the target's toString tagged fetch@number and runs fetch off the main
        // looper; the latch waits up to five seconds for that to happen.
        assertTrue((PigeonChannelDispatcher(target, 0).onFetch(request) as String).matches(Regex("T \\[fetch@\\d+]")))
        assertTrue(fetched.await(5, TimeUnit.SECONDS))

        val ratios = ArrayList<Float>()
        val info = object : CameraInfoRef, ZoomRatioControl { override fun setZoomRatio(ratio: Float) { ratios.add(ratio) } }
        val bridge = object : CameraBridge {
            override fun getCameraInfo() = info
            override fun getCameraControl() = null
        }
        // setZoom forwards the ratio and returns true when the camera info implements
        // ZoomRatioControl; with no bridge it returns false.
        assertTrue(PigeonChannelDispatcher(CameraControlHolder(ZoomableCamera(bridge)), 0).setZoom(2.5f))
        assertEquals(listOf(2.5f), ratios)
        assertFalse(PigeonChannelDispatcher(CameraControlHolder(ZoomableCamera(null)), 0).setZoom(2.5f))

        val got = ArrayList<String>()
        // onSuccess hands the value to whichever handler type the dispatcher wraps, here under
        // kinds 0, 8 and 5.
        PigeonChannelDispatcher(ResultSink { got.add("sink $it") }, 0).onSuccess(1)
        PigeonChannelDispatcher(ReadResultHandler { got.add("read $it") }, 8).onSuccess(2)
        PigeonChannelDispatcher(ValueHandler { got.add("value $it") }, 5).onSuccess(3)
        assertEquals(listOf("sink 1", "read 2", "value 3"), got)
    }
}
