/*
 * Holds the client's setup state and config, and provides shared helpers. These build events
 * tagged with the Flutter version, report whether the client is enabled, flush the queue, skip
 * configured exception types and trim feature-flag-called properties. The config, the setup flag
 * and the queue are volatile fields read without locks. Each method therefore copies the config
 * into a local or null-checks every access, and before setup it does nothing or returns a default.
 * Flutter plugins are copied under the config's flutterLock before they are iterated.
 */
package unnamed

import com.posthog.PostHogEvent
import com.posthog.PostHogEventName
import com.posthog.internal.PostHogMemoryPreferences
import com.posthog.internal.PostHogPreferences
import com.posthog.internal.PostHogQueueInterface
import com.posthog.internal.PostHogThreadFactory
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.Executors

/**
 * PostHog Core Api class
 */
public open class PostHogCore : PostHogInterface {
    /**
     * This is volatile so that a setup done on one thread is seen by the others.
     */
    @Volatile
    protected var isSetup: Boolean = false

    @Volatile
    protected var config: PostHogConfigImpl? = null

    @Volatile
    protected var flusher: PostHogQueueInterface? = null

    private val queueExecutor =
        Executors.newSingleThreadScheduledExecutor(
            PostHogThreadFactory("PostHogQueueThread"),
        )
    private val featureFlagsExecutor =
        Executors.newSingleThreadScheduledExecutor(
            PostHogThreadFactory("PostHogFeatureFlagsThread"),
        )
    private val queueLock = Any()
    private val featureFlagsLock = Any()

    /**
     * getStorage returns this when there is no config or the config has no storage.
     */
    private val fallbackStorage = PostHogMemoryPreferences()

    private val exceptionChecker = ExceptionMatcher()

    public fun buildEvent(
        event: String,
        distinctId: String,
        properties: MutableMap<String, Any>,
        viewedAt: Date?,
    ): PostHogEvent? {
        // The timestamp is viewedAt if given, otherwise the session start time, otherwise the
        // current time.
        val startTime =
            viewedAt ?: run {
                val config = config
                config
                    ?.session
                    ?.startTime()
            } ?: Date()

        var internalEvent =
            PostHogEvent(
                event = event,
                distinctId = distinctId,
                properties = properties,
                timestamp = startTime,
            )

        val plugins =
            config?.let { synchronized(it.flutterLock) { it.flutterPlugins.toList() } } ?: emptyList()

        try {
            plugins.forEach { flutterPlugin ->
                // add $flutter_version prop to Application Installed & Updated events
                flutterPlugin.version.let {
                    // Only these two event names get the version property, and all other events
                    // pass through unchanged.
                    if (internalEvent.event == "Application Installed" ||
                        internalEvent.event ==
                        "Application Updated"
                    ) {
                        // When the event's properties are null, the write is skipped without any
                        // error.
                        internalEvent.properties?.set(
                            "\$flutter_version",
                            it,
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable thrown during tagging drops the event, because the method returns
            // null.
            config?.logger?.log("Error in beforeSend function: $e")
            return null
        }

        return internalEvent
    }

    /**
     * Checks if the client is enabled
     * @return true if it is enabled, false otherwise
     */
    public fun isEnabled(): Boolean {
        // The error is logged on every call before setup, so frequent callers log many times.
        if (!isSetup) {
            config?.logger?.log("Setup isn't called.")
        }
        return isSetup
    }

    public fun getStorage(): PostHogPreferences = config?.cachePreferences ?: fallbackStorage

    /**
     * Forces all messages queued up to be flushed.
     */
    public open fun flush() {
        if (isEnabled()) {
            flusher?.flush()
        }
    }

    /**
     * Returns true if the throwable resolves (through its cause chain) to a type that
     * should be skipped based on `Config.ignoredExceptionTypes`. The check is by type only.
     *
     * - Subtypes are matched (`IllegalArgumentException` is ignored when its cause chain contains
     *   `IllegalStateException` and the configured set has `[IllegalStateException]`).
     */
    public fun shouldIgnoreException(exception: UncaughtExceptionWrapper): Boolean {
        val config = config
        val ignoredTypes = config?.ignoredExceptions?.types
        // A null or empty set of configured types means no exception is ignored.
        if (ignoredTypes.isNullOrEmpty()) {
            return false
        }

        // Only the wrapper's cause chain is checked, not the wrapper itself, and a wrapper with no
        // cause returns false.
        val cause = exception.cause ?: return false
        // This identity set stops the walk when a chain loops back. For example, if A is caused by
        // B and B by A, the walk yields A then B.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        // walks the cause chain, visiting each throwable once
        val chain =
            sequence {
                var current: Throwable? = cause
                while (current != null && visited.add(current)) {
                    yield(current)
                    current = current.cause
                }
            }
        // The nearest cause that matches decides the result, and the first configured type
        // matching it is the one logged.
        val matchedType =
            chain.firstNotNullOfOrNull { throwable ->
                ignoredTypes.firstOrNull { type -> type.isInstance(throwable) }
            } ?: return false

        this.config
            ?.logger
            ?.log("Skipping \$exception: ${matchedType.name} (or a cause in its chain) matches ignoredExceptionTypes")
        return true
    }

    /**
     * This returns false by default, so the filtering below runs only when a subclass overrides
     * it.
     */
    public open fun isFeatureFlagsLocal(): Boolean = false

    public companion object {
        /**
         * This allow list holds the keys kept by filterFeatureFlagProperties.
         */
        private val FEATURE_FLAG_PROPERTIES =
            setOf(
                "\$feature_flag",
                "\$feature_flag_response",
                "\$feature_flag_has_experiment",
                "\$feature_flag_id",
                "\$feature_flag_version",
                "\$feature_flag_reason",
                "\$feature_flag_request_id",
                "\$feature_flag_evaluated_at",
                "\$feature_flag_error",
                "locally_evaluated",
                "\$groups",
                "\$process_person_profile",
                "\$geoip_disable",
                "\$session_id",
                "\$window_id",
                "\$lib",
                "\$lib_version",
            )

        internal val EXCEPTION_WRAPPER_CLASS_NAMES = mutableSetOf<String>()
    }

    public fun filterFeatureFlagProperties(
        eventName: String,
        properties: Map<String, Any>,
    ): Map<String, Any> {
        // Filtering needs three things: the feature flag called event, local evaluation, and an
        // experiment flag that is exactly false.
        if (eventName != PostHogEventName.FEATURE_FLAG_CALLED.event) {
            return properties
        }

        if (!isFeatureFlagsLocal()) {
            return properties
        }

        // A missing key, or any value other than Boolean false, keeps all properties.
        if (properties["\$feature_flag_has_experiment"] != false) {
            return properties
        }

        // Only allow-listed keys are kept, so {$feature_flag, custom} keeps just $feature_flag.
        return properties.filterKeys { FEATURE_FLAG_PROPERTIES.contains(it) }.toMutableMap()
    }
}
