// Stand-ins for CameraX video's encoder profile types, device quirk set and encoder lookup.
package unnamed

import android.media.MediaCodecList
import android.util.Range
import android.util.Size

interface ProfilesProvider {
    fun hasProfile(quality: Int): Boolean
    fun getAll(quality: Int): EncoderProfilesInfo?
}

fun interface CameraDetails {
    fun getCameraId(): String
}

open class EncoderProfilesInfo(
    val defaultDurationSeconds: Int,
    val recommendedFileFormat: Int,
    val audioProfiles: List<*>,
    val videoProfiles: List<VideoProfile>,
)

class StaticEncoderProfiles(duration: Int, format: Int, audio: List<*>, video: List<VideoProfile>) :
    EncoderProfilesInfo(duration, format, audio, video) {
    companion object {
        @JvmStatic
        fun create(duration: Int, format: Int, audio: List<*>, video: List<VideoProfile>) =
            StaticEncoderProfiles(duration, format, audio, video)
    }
}

class VideoProfile(
    @JvmField val codec: Int,
    @JvmField val mediaType: String,
    @JvmField val bitrate: Int,
    @JvmField val frameRate: Int,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val profile: Int,
    @JvmField val bitDepth: Int,
    @JvmField val chromaSubsampling: Int,
    @JvmField val hdrFormat: Int,
) {
    fun getResolution() = Size(width, height)
}

object VideoSizes {
    /** 480p, the size of quality 4. */
    @JvmField val targetSize = Size(720, 480)
}

object BitrateCalculator {
    /**
     * Scales by each pair's ratio only and never clamps the result, unlike CameraX's
     * scaleAndClampBitrate, which also clamps to the encoder's supported bitrate range.
     */
    @JvmStatic
    fun scale(bitrate: Int, aBitDepth: Int, bBitDepth: Int, aFps: Int, bFps: Int, aW: Int, bW: Int, aH: Int, bH: Int): Int =
        (bitrate.toDouble() * aBitDepth / bBitDepth * aFps / bFps * aW / bW * aH / bH).toInt()
}

/** The quirks that apply to this device. */
class QuirkSet(private val quirks: List<Any>) {
    fun findAll(type: Class<*>): ArrayList<Any> = quirks.filterTo(ArrayList()) { type.isInstance(it) }

    fun <T> get(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let(type::cast)
}

class VideoEncoderDetails(private val bitrates: Range<Int>) {
    fun getBitrateRange(): Range<Int> = bitrates
}

class VideoEncoderLookup {
    companion object {
        /** The first encoder of the device for that media type, or null. */
        @JvmStatic
        fun find(mime: String): VideoEncoderDetails? = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } }
            ?.let { VideoEncoderDetails(it.getCapabilitiesForType(mime).videoCapabilities.bitrateRange) }
    }
}
