/*
 * Stand-in for CameraX under the shortened names the code calls: the process camera provider
 * (CameraBinder) and its loader future, the lens selector, the analysis and preview use cases with
 * their config options, and the image proxy frames. The cameras are a device: a test or a calls
 * file's host line installs them (CameraBinder.shared.useFrontCamera), each playing image files,
 * decoded with javax.imageio, as frames on the main looper's clock: in order, then holding the last.
 * A frame goes out once the analysis closed the previous one, scaled down to the analysis's
 * resolution bound (640x480 without one); a preview with a surface provider gets each frame too.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO

object CameraBinderLoader {
    @JvmStatic
    fun load(context: Context): CameraProviderFuture = CameraProviderFuture(CameraBinder.shared)
}

/** The provider future: the process-wide provider is ready at once. */
class CameraProviderFuture(private val binder: CameraBinder) {
    fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

    fun get(): CameraBinder = binder
}

/** One camera of the device: its lens facing (0 front, 1 back) and the image files it plays. */
class CameraDescriptor(val lensFacing: Int) {
    private var files: List<String> = emptyList()
    private var frames: List<IntArray>? = null
    private var sizes: List<Size> = emptyList()
    private var position = 0

    @Synchronized
    fun play(paths: List<String>) {
        files = paths
        frames = null
        position = 0
    }

    /** Decodes the files once; a file that is no image makes the camera fail to open. */
    @Synchronized
    fun open() {
        if (frames != null) return
        val images = files.map { ImageIO.read(File(it)) ?: throw IllegalStateException("Cannot decode $it") }
        sizes = images.map { Size(it.width, it.height) }
        frames = images.map { it.getRGB(0, 0, it.width, it.height, null, 0, it.width) }
    }

    /** The next frame as (pixels, size), or null for a camera that plays nothing. */
    @Synchronized
    fun next(): Pair<IntArray, Size>? {
        open()
        val all = frames!!
        if (all.isEmpty()) return null
        val i = minOf(position++, all.size - 1)
        return all[i] to sizes[i]
    }
}

class CameraSource {
    val cameras = LinkedHashSet<CameraDescriptor>().apply { add(CameraDescriptor(1)) }

    fun cameras(): LinkedHashSet<CameraDescriptor> = cameras
}

class CameraRepository(val cameraSource: CameraSource)

class CameraXCore(val cameraRepository: CameraRepository)

class CameraBinder {
    val cameraX = CameraXCore(CameraRepository(CameraSource()))

    /** The device's front camera plays [files]; null leaves the device with its back camera only. */
    fun useFrontCamera(files: List<String>?) {
        val cameras = cameraX.cameraRepository.cameraSource.cameras
        var front = cameras.firstOrNull { it.lensFacing == 0 }
        if (files == null) {
            cameras.remove(front)
            return
        }
        if (front == null) front = CameraDescriptor(0).also { cameras.add(it) }
        front.play(files)
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: BindableUseCase): CameraInstance {
        val camera = selector.select(cameraX.cameraRepository.cameraSource.cameras)
        camera.open()
        val instance = CameraInstance(camera, useCases.toList())
        useCases.forEach { it.instance = instance }
        instance.run()
        return instance
    }

    fun unbind(vararg useCases: BindableUseCase) = useCases.forEach { it.instance = null }

    companion object {
        @JvmStatic
        val shared = CameraBinder()
    }
}

/** A bound camera: streams its frames to the use cases still bound to it, at 15 frames a second. */
class CameraInstance(private val camera: CameraDescriptor, private val useCases: List<BindableUseCase>) : Runnable {
    private val handler = Handler(Looper.getMainLooper())

    override fun run() {
        val bound = useCases.filter { it.instance === this }
        if (bound.isEmpty()) return
        // the files play in order: while an analysis still holds its frame, the camera waits
        if (bound.all { it.ready() }) camera.next()?.let { (pixels, size) -> bound.forEach { it.deliver(pixels, size) } }
        handler.postDelayed(this, 1000L / 15)
    }
}

class CameraSelector(private val lensFacing: Int) {
    fun select(cameras: LinkedHashSet<CameraDescriptor>): CameraDescriptor =
        cameras.firstOrNull { it.lensFacing == lensFacing } ?: throw IllegalArgumentException("No available camera can be found")

    companion object {
        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(0)
    }
}

abstract class BindableUseCase {
    var instance: CameraInstance? = null

    abstract fun deliver(pixels: IntArray, size: Size)

    open fun ready() = true

    /** The frame as a bitmap, scaled down (nearest pixel) to fit [bound]. */
    fun bitmap(pixels: IntArray, size: Size, bound: Size?): Bitmap {
        val scale = if (bound == null) 1.0 else minOf(1.0, bound.width.toDouble() / size.width, bound.height.toDouble() / size.height)
        val w = (size.width * scale).toInt()
        val h = (size.height * scale).toInt()
        val out = IntArray(w * h) { pixels[(it / w / scale).toInt() * size.width + (it % w / scale).toInt()] }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }
}

class FrameAnalysis(private val config: AnalysisConfig) : BindableUseCase() {
    private var executor: Executor? = null
    private var analyzer: FrameAnalyzer? = null
    private var open: FrameProxy? = null

    fun setAnalyzer(executor: Executor, analyzer: FrameAnalyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    override fun ready() = open?.closed != false

    override fun deliver(pixels: IntArray, size: Size) {
        val target = analyzer ?: return
        val choice = config.options.values[OutputConfig.resolutionSelectorOption] as ResolutionChoice?
        val frame = FrameProxy(bitmap(pixels, size, choice?.resolution?.boundSize ?: Size(640, 480)), 0)
        open = frame
        executor!!.execute { target.analyze(frame) }
    }
}

class CameraPreview : BindableUseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    override fun deliver(pixels: IntArray, size: Size) {
        surfaceProvider?.onFrame(bitmap(pixels, size, null))
    }

    /** Receives each preview frame; it owns the bitmap. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }
}

fun interface FrameAnalyzer {
    fun analyze(imageProxy: FrameProxy)
}

/** One analysis frame: an ARGB bitmap, its rotation and, where the source has one, the media image. */
open class FrameProxy(val bitmap: Bitmap, rotationDegrees: Int, image: Image? = null) {
    val frameInfo = FrameInfo(rotationDegrees)
    val wrapped = WrappedImage(image)

    @Volatile
    var closed = false
        private set

    open fun close() {
        closed = true
    }

    class FrameInfo(private val rotation: Int) {
        fun rotationDegrees(): Int = rotation
    }

    class WrappedImage(private val image: Image?) {
        fun image(): Image? = image
    }
}

object ImageProxyConverter {
    /** A new ARGB_8888 bitmap of the frame, owned by the caller. */
    @JvmStatic
    fun toBitmap(proxy: FrameProxy): Bitmap {
        val b = proxy.bitmap
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        return Bitmap.createBitmap(pixels, b.width, b.height, Bitmap.Config.ARGB_8888)
    }
}

class UseCaseConfigBuilder(kind: Int) {
    val options = MutableConfigOptions()

    fun build(): CameraPreview = CameraPreview()
}

class MutableConfigOptions {
    val values = HashMap<Any, Any?>()

    fun insertOption(key: Any, value: Any?) {
        values[key] = value
    }
}

class ConfigOptions(val values: Map<Any, Any?>) {
    companion object {
        @JvmStatic
        fun copyOf(options: MutableConfigOptions) = ConfigOptions(HashMap(options.values))
    }
}

class AnalysisConfig(val options: ConfigOptions) {
    companion object {
        @JvmField
        val strategyOption: Any = "camerax.core.imageAnalysis.backpressureStrategy"
    }
}

object OutputConfig {
    @JvmField
    val resolutionSelectorOption: Any = "camerax.core.imageOutput.resolutionSelector"

    @JvmStatic
    fun validate(config: AnalysisConfig) {
        val choice = config.options.values[resolutionSelectorOption]
        require(choice == null || choice is ResolutionChoice) { "Invalid resolution selector" }
        require(config.options.values[AnalysisConfig.strategyOption] is Int?) { "Invalid backpressure strategy" }
    }
}

class AspectRatioRule private constructor() {
    companion object {
        @JvmField
        val preferred = AspectRatioRule()
    }
}

class ResolutionRule(fallbackRule: Int, val boundSize: Size?)

class ResolutionChoice(aspectRatio: AspectRatioRule, val resolution: ResolutionRule, filter: Any?)
