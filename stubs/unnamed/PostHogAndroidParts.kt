// Stand-in for posthog-android and posthog_flutter pieces under their shortened names, on top of the
// real posthog jar: the native crash scan, push re-registration, replay listeners and storage, the
// logcat console capture, the view walk, the config check and device context, and the survey fields
// the jar lacks. Called members only.
package unnamed

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.google.gson.reflect.TypeToken
import com.posthog.PostHogConfig
import com.posthog.PostHogInterface
import com.posthog.internal.PostHogContext
import com.posthog.internal.PostHogPreferences
import com.posthog.internal.replay.PostHogSessionReplayHandler
import com.posthog.surveys.PostHogDisplayChoiceQuestion
import com.posthog.surveys.PostHogDisplayRatingQuestion
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyAppearance
import com.posthog.surveys.PostHogDisplaySurveyTextContentType
import java.io.File
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

// Survey fields of newer SDKs, with the values the jar's surveys mean (members win once a jar has them)
internal val PostHogDisplaySurvey.initialQuestionIndex get() = 0
internal val PostHogDisplayRatingQuestion.skipSubmitButton get() = false
internal val PostHogDisplayChoiceQuestion.skipSubmitButton get() = false
internal val PostHogDisplaySurveyAppearance.surveyPopupDelaySeconds: Int? get() = null
internal val PostHogDisplaySurveyAppearance.displayIntroScreen get() = false
internal val PostHogDisplaySurveyAppearance.introScreenHeader: String? get() = null
internal val PostHogDisplaySurveyAppearance.introScreenDescription: String? get() = null
internal val PostHogDisplaySurveyAppearance.introScreenDescriptionContentType: PostHogDisplaySurveyTextContentType? get() = null
internal val PostHogDisplaySurveyAppearance.introScreenButtonText: String? get() = null

/**
 * The message store (getInstance/storeMessage, keyed by google.message_id) and, built on a
 * preferences store, the record of the native crashes already reported.
 */
class SharedStore(private val storage: PostHogPreferences?, private val kind: Int) {
    val messages = LinkedHashMap<String?, PushMessage>()

    fun storeMessage(message: PushMessage) {
        messages[message.data.getString("google.message_id")] = message
    }

    /** Records a crash key; false when it was recorded before. */
    @Suppress("UNCHECKED_CAST")
    fun markReported(key: String): Boolean {
        val reported = storage!!.getValue(REPORTED, emptySet<String>()) as Set<String>
        if (key in reported) return false
        storage.setValue(REPORTED, reported + key)
        return true
    }

    companion object {
        private const val REPORTED = "native_crashes_reported"
        private val instance = SharedStore(null, 0)

        @JvmStatic
        fun getInstance() = instance
    }
}

class ScanSession {
    val crashes = ArrayList<ApplicationExitInfo>()
}

/** Finds the process's native crashes that the system recorded and nobody reported yet. */
class NativeCrashScanner(
    private val context: Context,
    val config: PostHogConfig,
    val maxAge: () -> Any,
    val storage: PostHogPreferences,
) {
    fun scan(session: ScanSession, store: SharedStore, cutoffMillis: Long) {
        val exits = context.getSystemService(ActivityManager::class.java)!!.getHistoricalProcessExitReasons(null, 0, 0)
        for (exit in exits) {
            if (exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && exit.timestamp > cutoffMillis &&
                store.markReported("${exit.pid}@${exit.timestamp}")
            ) {
                session.crashes += exit
            }
        }
    }

    fun finishScan() = storage.setValue("native_crash_last_scan", config.dateProvider.currentTimeMillis())
}

class PushSubscription(private val appId: String?, private val blockReason: String?, val token: String?) {
    fun appId() = appId
    fun blockReason() = blockReason

    companion object {
        @JvmStatic
        fun withBlockReason(subscription: PushSubscription, reason: String?) =
            PushSubscription(subscription.appId, reason, subscription.token)
    }
}

class SubscriptionTypeToken : TypeToken<PushSubscription>()

/** Registers the device's push subscription with the analytics server, with retry state. */
class PushRegistrar(val config: PostHogConfig, file: File?) {
    var subscription: PushSubscription? = null
    val subscriptionFile = lazy { file }
    var failureCount = 0
    var backoffUntil = 0L
    var inFlight = false
    var rejected = false

    /** The subscriptions sent, in order; the server's answer settles inFlight. */
    val sent = ArrayList<PushSubscription>()

    fun currentSubscription() = subscription

    fun register(force: Boolean) {
        val current = subscription ?: return
        if (!force && (inFlight || rejected || backoffUntil > config.dateProvider.currentTimeMillis())) return
        inFlight = true
        sent += current
    }
}

class DrawListeners(val onDrawListener: ViewTreeObserver.OnDrawListener, val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener?)

object ViewAttachment {
    fun isAttached(view: View) = view.isAttachedToWindow
}

/** Replay settings kept in the analytics preferences: a key set to true suppresses replay. */
class PostHogStorage(private val preferences: PostHogPreferences, val enabled: Boolean) {
    fun isSuppressed(key: String) = preferences.getValue(key, false) == true
}

enum class LogLevel { DEBUG, INFO, WARN, ERROR;

    override fun toString() = name.lowercase(Locale.ROOT)
}

class LogcatEntry(val timestamp: GregorianCalendar?, val level: LogLevel, val tag: String?, val message: String?)

/** Reads logcat's threadtime lines: "MM-dd HH:mm:ss.SSS pid tid P tag: message". */
class LogcatParser {
    private val line = Regex("""^(\d\d)-(\d\d) (\d\d):(\d\d):(\d\d)\.(\d{3})\s+\d+\s+\d+\s+([VDIWEFA])\s+(.*?): (.*)$""")

    fun parse(text: String): LogcatEntry? {
        val v = line.find(text)?.groupValues ?: return null
        val time = GregorianCalendar()
        time.set(time.get(GregorianCalendar.YEAR), v[1].toInt() - 1, v[2].toInt(), v[3].toInt(), v[4].toInt(), v[5].toInt())
        time.set(GregorianCalendar.MILLISECOND, v[6].toInt())
        val level = when (v[7]) {
            "V", "D" -> LogLevel.DEBUG
            "I" -> LogLevel.INFO
            "W" -> LogLevel.WARN
            else -> LogLevel.ERROR
        }
        return LogcatEntry(time, level, v[8], v[9])
    }
}

class LogcatCapture(val config: PostHogConfig, val replayHost: PostHogInterface?) {
    @Volatile var running = false
}

/** A depth-first walk that collects the views a visitor accepts. */
abstract class ViewVisitor {
    abstract fun accepts(view: View): Boolean

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun visit(view: View, visitor: ViewVisitor, found: ArrayList<*>, any: kotlin.jvm.internal.Ref.BooleanRef) {
            if (visitor.accepts(view)) {
                (found as ArrayList<Any?>).add(view)
                any.element = true
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i), visitor, found, any)
        }
    }
}

object ConfigChecks {
    fun verify(config: PostHogConfig) = require(config.apiKey.isNotBlank()) { "apiKey is required" }
}

class AnalyticsClient(val sessionReplayHandler: PostHogSessionReplayHandler?)

object PlatformInfo {
    /** The device, OS, app and screen as the analytics events report them. */
    fun create(context: Context, config: PostHogConfig): PostHogContext {
        val metrics = context.resources.displayMetrics
        val app = context.packageManager.getPackageInfo(context.packageName, 0)
        val static = mapOf<String, Any>(
            "\$os_name" to "Android",
            "\$os_version" to Build.VERSION.RELEASE,
            "\$device_manufacturer" to Build.MANUFACTURER,
            "\$device_model" to Build.MODEL,
            "\$app_namespace" to context.packageName,
            "\$app_version" to app.versionName.orEmpty(),
            "\$app_build" to app.longVersionCode.toString(),
            "\$screen_width" to metrics.widthPixels,
            "\$screen_height" to metrics.heightPixels,
        )
        return object : PostHogContext {
            override fun getStaticContext() = static
            override fun getDynamicContext() = mapOf<String, Any>("\$locale" to Locale.getDefault().toString(), "\$timezone" to TimeZone.getDefault().id)
            override fun getSdkInfo() = mapOf<String, Any>("\$lib" to config.sdkName, "\$lib_version" to config.sdkVersion)
        }
    }
}
