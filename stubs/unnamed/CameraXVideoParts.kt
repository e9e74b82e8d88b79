// Stand-in for CameraX video internals under their shortened names: the audio source and stream,
// the media encoder and its state, encoder callbacks, state observers, the MP4 muxer's track table and
// the per-camera quality table. Called members only; the codec and AudioRecord are Android's own.
package unnamed

import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

object CameraLog {
    fun debug(tag: String, message: String) = Log.d(tag, message)
    fun error(tag: String, message: String, t: Throwable) = Log.e(tag, message, t)
}

enum class AudioSourceState { CONFIGURED, STARTED, RELEASED }

interface AudioSourceCallback

class AudioSourceController {
    var state = AudioSourceState.CONFIGURED
    var callbackExecutor: Executor? = null
    var callback: AudioSourceCallback? = null
}

interface AudioStreamCallback

class AudioStream(val audioRecord: AudioRecord) {
    val isStarted = AtomicBoolean()
    var released = false
    var streamCallback: AudioStreamCallback? = null
    var callbackExecutor: Executor? = null
    var recordingCallback: RecordingCallback? = null

    fun checkNotReleased() = check(!released) { "AudioStream has been released." }
}

class AudioStreamWrapper(val audioStream: AudioStream)

class RecordingCallback(val stream: AudioStream) : AudioManager.AudioRecordingCallback()

object AudioRecordApi29 {
    fun registerRecordingCallback(record: AudioRecord, executor: Executor, callback: AudioManager.AudioRecordingCallback?) {
        if (callback != null) record.registerAudioRecordingCallback(executor, callback)
    }

    fun unregisterRecordingCallback(record: AudioRecord, callback: AudioManager.AudioRecordingCallback) =
        record.unregisterAudioRecordingCallback(callback)
}

class EncodeException(message: String, cause: Throwable?) : Exception(message, cause)

interface EncoderCallback {
    fun onEncodeStart()
    fun onEncodeError(e: EncodeException)
}

/** Kind 1: tells the callback that encoding started. */
class EncoderCallbackTask(private val callback: EncoderCallback?, kind: Int) : Runnable {
    override fun run() = callback!!.onEncodeStart()
}

enum class EncoderState { CONFIGURED, STARTED, PAUSED, STOPPING, PENDING_START, PENDING_START_PAUSED, PENDING_RELEASE, ERROR, RELEASED }

interface EncoderInput

open class SurfaceInput : EncoderInput

/** An encoder around a configured codec; reset configures the codec again with its format. */
class MediaEncoder(val tag: String, val mediaCodec: MediaCodec, val format: MediaFormat, val input: EncoderInput) {
    @JvmField var state = EncoderState.CONFIGURED
    var forceStop = false
    var stopInsteadOfFlush = false
    var resetSkipped = false

    fun setState(state: EncoderState) {
        this.state = state
    }

    fun reset() {
        mediaCodec.reset()
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    fun start() {
        mediaCodec.start()
        setState(EncoderState.STARTED)
    }

    fun pause() = setState(EncoderState.PAUSED)

    fun releaseInternal() {
        mediaCodec.release()
        setState(EncoderState.RELEASED)
    }
}

class EncoderBufferHandler(val encoder: MediaEncoder)

object DeviceQuirks {
    /** The quirks of this device; none are known for the devices Robolectric plays. */
    val quirks = QuirkSet(ArrayList())
}

/** Kind 7: hands the observer the registry's state. */
class ObserverNotifyTask(kind: Int, private val observer: StateObserver, private val state: Any?) : Runnable {
    override fun run() = observer.onNewData(state)
}

// TaskInvoker 7: the MP4 muxer's track table
class MediaTrackAdder(val muxerHolder: Any)

class MuxerHolder(val writer: Any, var released: Boolean = false)

class MetadataEntry(val key: String, val value: ByteArray, val type: Int)

class MuxerWriteException(message: String) : Exception(message)

class TrackFormat(val mime: String?)

class TrackInfo(val id: Int, val format: TrackFormat)

/** Kind 1: tracks in id order. */
class TrackOrder(kind: Int) : Comparator<TrackInfo> {
    override fun compare(a: TrackInfo, b: TrackInfo) = a.id.compareTo(b.id)
}

class TrackRegistry {
    val sortedTracks = ArrayList<TrackInfo>()
}

class Mp4Writer {
    val trackRegistry = TrackRegistry()
    val tracks = ArrayList<TrackInfo>()
    val metadata = ArrayList<MetadataEntry>()
    var nextTrackId = 1
    var closed = false

    fun addMetadata(entry: MetadataEntry) {
        if (closed) throw MuxerWriteException("The muxer is closed.")
        metadata.add(entry)
    }
}

object MediaFormats {
    fun getFloat(format: MediaFormat, key: String, default: Float) = format.getFloat(key, default)
    fun toTrackFormat(format: MediaFormat) = TrackFormat(format.getString(MediaFormat.KEY_MIME))
}

object ErrorReports {
    fun report(t: Throwable) = Log.e("Muxer", t.message, t)
}

// TaskInvoker 8: the qualities a camera can record in each dynamic range
interface VideoProfileSupport {
    fun supportsSize(width: Int, height: Int): Boolean
}

interface VideoCapabilityProvider {
    fun findProfile(cameraId: String): VideoProfileSupport?
}

interface OutputSpec {
    fun supportedRanges(): Set<DynamicRangeKey>
    fun outputSizes(format: Int): List<Size>
}

class CameraInfoRequest(val cameraId: String, val spec: OutputSpec)

data class DynamicRangeKey(val name: String)

/** Output format to camera id to the profiles supported there. */
class RangeTable(val byFormat: Map<Int, Map<String, List<*>>>)

object DynamicRangeSupport {
    /** Filled from the cameras' dynamic range profiles. */
    val supportByRange = LinkedHashMap<DynamicRangeKey, RangeTable>()
}

class VideoQuality(val name: String, val sizes: List<Size>) {
    companion object {
        val ALL = listOf(
            VideoQuality("UHD", listOf(Size(3840, 2160), Size(4096, 2160))),
            VideoQuality("FHD", listOf(Size(1920, 1080), Size(1440, 1080))),
            VideoQuality("HD", listOf(Size(1280, 720), Size(960, 720))),
            VideoQuality("SD", listOf(Size(720, 480), Size(640, 480))),
        )
    }
}

class QualityResolutionMap(val sizes: Map<VideoQuality, Size> = emptyMap(), val ranges: Set<DynamicRangeKey> = emptySet())
