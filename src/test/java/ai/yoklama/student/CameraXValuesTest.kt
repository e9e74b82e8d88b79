/*
 * Checks CameraX value types and helpers the app relies on. These are equality, hashing and
 * printing of stream configs and outputs, and one-shot completion of a started output. They also
 * include camera availability delivered through a callbackFlow, and a video quality override that
 * depends on the device's brand and model. ShadowBuild sets the brand and model for the override
 * test.
 */
package ai.yoklama.student

import androidx.camera.video.internal.compat.quirk.ExtraSupportedQualityQuirk
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import unnamed.*

/** CameraX value types, the video quality override and camera availability as a channel. */
@RunWith(RobolectricTestRunner::class)
class CameraXValuesTest {
    // Builds configs that differ only by camera id, for the equality checks.
    private fun config(camera: String = "0") = CameraConfig(camera, listOf(OutputStreamConfig(640, 480, 35)), emptyList<Any>(), null, null, 1,
        LinkedHashMap<Any, Any>(), 0, emptyMap<Any, Any>(), emptyList<Any>(), emptyList<Any>(), GraphFlags())

    @Test
    fun valueTypesCompareHashAndPrint() {
        // The extension set after construction takes no part in equality or hashing.
        val a = config().apply { extension = ConfigExtension() }
        assertEquals(config(), a)
        assertEquals(config().hashCode(), a.hashCode())
        assertNotEquals(config("1"), a)
        assertTrue(a.toString().startsWith("Config(camera=CameraId-0, streams=[OutputStreamConfig(width=640"))
        assertTrue(a.toString().contains("sessionTemplate=TEMPLATE_PREVIEW, sessionParameters={}, sessionMode=NORMAL"))
        // A blank camera id is accepted by the constructor, but printing the config throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { config(" ").toString() }

        val surface = SurfaceHandle()
        val graph = GraphSession()
        val output = ConfiguredOutput(3, surface, graph)
        assertEquals(ConfiguredOutput(3, surface, graph).hashCode(), output.hashCode())
        // Outputs compare by surface, so a new SurfaceHandle makes an unequal output.
        assertNotEquals(ConfiguredOutput(3, SurfaceHandle(), graph), output)
        assertTrue(output.toString().startsWith("ConfiguredOutput(streamId=Stream-3, "))

        assertEquals(CameraErrorState(CameraError(5)), CameraErrorState(CameraError(5)))
        // The error state's hash is the wrapped code's hash, and 0 when the error is null.
        assertEquals(5.hashCode(), CameraErrorState(CameraError(5)).hashCode())
        assertEquals(0, CameraErrorState(null).hashCode())

        val request = CaptureRequest(ArrayList(), 1, 2, CompletableDeferred())
        assertTrue(request.toString().startsWith("CaptureRequest(captureConfigs=[], captureMode=1, flashType=2, result="))
    }

    @Test
    fun startedOutputCompletesOnce() {
        val statuses = ArrayList<Any?>()
        val output = StartedOutput(false, FrameNumber(7), CameraTimestamp(1), 3, 4, OutputListener { statuses.add(it) })
        output.complete(100, "ok")
        // A second completion throws, and the listener keeps only the first status.
        val e = assertThrows(IllegalStateException::class.java) { output.complete(100, "again") }
        assertEquals("Output 3 at FrameNumber(value=7) for 100 was completed multiple times!", e.message)
        assertEquals(listOf<Any?>("ok"), statuses)
    }

    @Test
    fun cameraAvailabilityIsSentAsCameraIds() {
        val ids = runBlocking {
            callbackFlow {
                // The available camera id is sent into the flow as a CameraId. close then
                // awaitClose ends the flow so that toList returns.
                CameraAvailabilityCallback(this).onCameraAvailable("0")
                close()
                awaitClose()
            }.toList()
        }
        assertEquals("CameraId-0", ids.single().toString())
        runBlocking {
            callbackFlow {
                // An empty id throws IllegalArgumentException instead of being sent.
                assertThrows(IllegalArgumentException::class.java) { CameraAvailabilityCallback(this).onCameraAvailable("") }
                close()
                awaitClose()
            }.toList()
        }
    }

    @Test
    fun videoQualityOverrideDerivesQuality4OnMotoC() {
        ShadowBuild.setBrand("motorola")
        ShadowBuild.setModel("moto c")
        // Only quality 1 has a profile: 640x480 at 4,000,000 bps and 30 fps.
        val quality1 = StaticEncoderProfiles.create(30, 2, emptyList<Any>(), listOf(VideoProfile(2, "video/avc", 4_000_000, 30, 640, 480, 1, 8, 1, 0)))
        val provider = object : ProfilesProvider {
            override fun hasProfile(quality: Int) = quality == 1
            override fun getAll(quality: Int) = if (quality == 1) quality1 else null
        }
        val quirks = QuirkSet(listOf(ExtraSupportedQualityQuirk()))
        val override = VideoQualityOverride(provider, quirks, CameraDetails { "1" }, VideoEncoderLookup())
        // With the quirk on a moto c, quality 4 comes out as 720x480 at 4,500,000 bps. Width and
        // bitrate both grow by 720/640 = 1.125, while the frame rate stays at 30.
        val profile = override.getAll(4)!!.videoProfiles.single()
        assertEquals(listOf(720, 480, 4_500_000, 30), listOf(profile.width, profile.height, profile.bitrate, profile.frameRate))
        // Quality 4 and quality 1 then return the same derived profiles object.
        assertSame(override.getAll(4), override.getAll(1))

        ShadowBuild.setModel("moto g")
        // On another model the quirk doesn't apply: quality 4 is null and quality 1 returns the
        // provider's own object.
        val other = VideoQualityOverride(provider, quirks, CameraDetails { "1" }, VideoEncoderLookup())
        assertNull(other.getAll(4))
        assertSame(quality1, other.getAll(1))
    }
}
