// Stand-in for the analytics SDK's Android config and its Flutter plugin: the config with the Flutter
// and session replay options, the plugin (channel, main-thread handler, surveys), the surveys delegate,
// and the small tasks the plugin posts to reply on the main thread.
package unnamed

import android.os.Handler
import android.os.Looper
import com.posthog.PostHogConfig
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogNextSurveyQuestion
import com.posthog.surveys.PostHogSurveyResponse
import com.posthog.surveys.PostHogSurveysDelegate
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.a
import java.util.Date

/** The client core's type. */
interface PostHogInterface

/** Flag value holders. */
interface FlagValues

/** The Android config. */
open class PostHogConfigImpl(apiKey: String) : PostHogConfig(apiKey) {
    var session: SessionClock? = null
    val flutterLock = Any()
    val flutterPlugins = mutableListOf<FlutterBridgePlugin>()
    var ignoredExceptions: ExceptionMatcher? = null
    val sessionReplayConfig = SessionReplayOptions()
}

/** The current session's start. */
class SessionClock(private val start: Date?) {
    fun startTime(): Date? = start
}

/** The exception types not to capture. */
class ExceptionMatcher(val types: Set<Class<*>> = emptySet())

enum class ColorMode { RGB_565, ARGB_8888 }

class SessionReplayOptions {
    var captureTouches = true
    var sampleRate: Double? = null
    var throttleDelayMs = 1000L
    var verifyScreenshotMaskAlignment = false
    var screenshotScale: Float? = null
    var screenshotCompressionQuality = 30
    var screenshotColorMode = ColorMode.ARGB_8888
    var maskAllTexts = true
    var maskAllImages = true
}

/** The Flutter plugin: its channel, the Flutter SDK version and the main-thread handler. */
class FlutterBridgePlugin(val channel: MethodChannel, val version: String) {
    val mainHandler = Handler(Looper.getMainLooper())
    var surveys: SurveysDelegate? = null
    /** The replay capture mode last applied: 0 native screens too, 1 Flutter screens only, 2 replay off. */
    var captureMode = -1

    companion object {
        /** Runs action with the option's value when the map has one. */
        fun applyOption(map: Map<String, Any?>, key: String, action: (Any) -> Unit) {
            map[key]?.let(action)
        }
    }
}

/** Kind 1: a numeric sample rate for session replay; other values are ignored. */
class SampleRateAction(private val config: PostHogConfigImpl, private val kind: Int) : (Any) -> Unit {
    override fun invoke(value: Any) {
        if (value is Number) config.sessionReplayConfig.sampleRate = value.toDouble()
    }
}

/** Applies a replay capture mode on the main thread. */
class ScreenshotRunnable(private val plugin: FlutterBridgePlugin, private val kind: Int) : Runnable {
    override fun run() {
        plugin.captureMode = kind
    }
}

/** Shows surveys in Flutter through the plugin's channel. */
class SurveysDelegate : PostHogSurveysDelegate {
    @Volatile var channel: MethodChannel? = null
    val isReady: Boolean get() = channel != null
    /** The handler surveys are posted on, made by initialize. */
    var loader: Handler? = null
    @Volatile var activeSurveyId: String? = null

    fun initialize() {
        if (loader == null) loader = Handler(Looper.getMainLooper())
    }

    fun clearPending() {
        activeSurveyId = null
    }

    override fun renderSurvey(
        survey: PostHogDisplaySurvey,
        onSurveyShown: (PostHogDisplaySurvey) -> Unit,
        onSurveyResponse: (PostHogDisplaySurvey, Int, PostHogSurveyResponse) -> PostHogNextSurveyQuestion?,
        onSurveyClosed: (PostHogDisplaySurvey) -> Unit,
    ) {
        activeSurveyId = survey.id
    }

    override fun cleanupSurveys() {
        clearPending()
    }
}

/** Kind 23: answers the call with success(null). */
class ReplySuccessTask(private val result: a, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = result.c(null)
}

/** Kind 1: runs the function. */
class WrappedRunnable(private val fn: () -> Any?, private val kind: Int) : Runnable {
    override fun run() {
        fn()
    }
}

/** The pending answer for one native snapshot. */
class SnapshotReply(val result: a)

/** Kind 6: answers the snapshot with its RGBA bytes. */
class PixelResultTask(private val kind: Int, private val reply: SnapshotReply, private val rgba: ByteArray) : Runnable {
    override fun run() = reply.result.c(rgba)
}

/** Kind 1: answers the snapshot with null. */
class PixelFailureTask(private val reply: SnapshotReply, private val kind: Int) : Runnable {
    override fun run() = reply.result.c(null)
}
