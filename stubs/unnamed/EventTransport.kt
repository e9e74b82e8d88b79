// Stand-in for the shortened event transport runtime: the delivery context and priority, the event
// and its encoded payload, the record built for the scheduler, the clocks and the task scheduler
// with its backends, critical-section guard, event store and logger, the default backend and the
// task that stores an event.
package unnamed

import android.os.Build
import java.util.concurrent.Executor
import java.util.logging.Logger

enum class DeliveryPriority { DEFAULT, VERY_LOW, HIGHEST }

/** Where and how urgently events go: a backend name, its extras and a priority. */
class DeliveryContext(
    @JvmField val backendName: String,
    @JvmField val extras: ByteArray?,
    @JvmField val priority: DeliveryPriority,
) {
    class Builder {
        @JvmField var backendName: String? = null
        @JvmField var extras: ByteArray? = null
        @JvmField var priority: DeliveryPriority? = DeliveryPriority.DEFAULT

        fun setBackendName(name: String?): Builder {
            backendName = name ?: throw NullPointerException("Null backendName")
            return this
        }

        fun build(): DeliveryContext {
            val name = backendName ?: throw IllegalStateException("Missing required properties: backendName")
            val level = priority ?: throw IllegalStateException("Missing required properties: priority")
            return DeliveryContext(name, extras, level)
        }
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

abstract class DeliveryEvent

class EventData(
    @JvmField val code: Int?,
    @JvmField val payload: Any?,
    @JvmField val priority: DeliveryPriority?,
    @JvmField val productData: ProductData?,
) : DeliveryEvent()

class ProductData(@JvmField val productId: Int?)

class PayloadEncoding(@JvmField val name: String)

fun interface PayloadTransformer {
    fun transform(value: Any?): Any?
}

class EncodedData(encoding: PayloadEncoding?, bytes: ByteArray?) {
    @JvmField val encoding: PayloadEncoding = encoding ?: throw NullPointerException("encoding is null")
    @JvmField val bytes: ByteArray = bytes ?: throw NullPointerException("bytes is null")
}

class EventRecordBuilder {
    @JvmField var metadata: MutableMap<String, String>? = null
    @JvmField var eventMillis: Long? = null
    @JvmField var uptimeMillis: Long? = null
    @JvmField var transportName: String? = null
    @JvmField var encodedPayload: EncodedData? = null
    @JvmField var code: Int? = null
    @JvmField var productId: Int? = null

    fun build(): EventRecord {
        val missing = listOf("transportName" to transportName, "encodedPayload" to encodedPayload,
            "eventMillis" to eventMillis, "uptimeMillis" to uptimeMillis, "metadata" to metadata)
            .filter { it.second == null }.joinToString("") { " " + it.first }
        if (missing.isNotEmpty()) throw IllegalStateException("Missing required properties:$missing")
        return EventRecord(transportName!!, encodedPayload!!, eventMillis!!, uptimeMillis!!, metadata!!, code, productId)
    }
}

/** One event as the scheduler stores and sends it. */
class EventRecord(
    @JvmField val transportName: String,
    @JvmField val encodedPayload: EncodedData,
    @JvmField val eventMillis: Long,
    @JvmField val uptimeMillis: Long,
    @JvmField val metadata: Map<String, String>,
    @JvmField val code: Int?,
    @JvmField val productId: Int?,
)

/** The completion of one scheduling: each outcome it is told, null for an event stored. */
class ScheduleCallback(@JvmField val kind: Int) {
    @JvmField val outcomes = ArrayList<Exception?>()

    fun onSchedule(error: Exception?) {
        outcomes += error
    }

    companion object {
        @JvmStatic fun failNull(message: String): Unit = throw NullPointerException(message)
    }
}

fun interface Clock {
    fun getTime(): Long
}

class DeliveryRuntime(
    @JvmField val eventClock: Clock,
    @JvmField val uptimeClock: Clock,
    @JvmField val taskScheduler: TaskScheduler,
)

/** Runs each section while holding one lock, so stores are not written concurrently. */
class CriticalSectionGuard {
    fun runCriticalSection(section: Runnable) = synchronized(this) { section.run() }
}

/** Schedules events on its work executor; backends are registered by name. */
class TaskScheduler(@JvmField val workExecutor: Executor) {
    @JvmField val backendRegistry = HashMap<String, Any>()
    @JvmField val guard = CriticalSectionGuard()
    /** The events stored for delivery, with their contexts. */
    @JvmField val events = ArrayList<Pair<DeliveryContext, EventRecord>>()

    companion object {
        @JvmField val logger: Logger = Logger.getLogger("TaskScheduler")
    }
}

/** The backend that adds the device's build to each event's metadata. */
class DefaultTransportBackend {
    fun decorate(event: EventRecord) = EventRecord(
        event.transportName, event.encodedPayload, event.eventMillis, event.uptimeMillis,
        event.metadata + mapOf("sdk-version" to Build.VERSION.SDK_INT.toString(), "model" to Build.MODEL, "manufacturer" to Build.MANUFACTURER),
        event.code, event.productId,
    )
}

/** Kind 0: stores the event for its context in the scheduler's event store. */
class PersistEventTask(
    private val scheduler: TaskScheduler,
    private val context: DeliveryContext,
    private val event: EventRecord,
    kind: Int,
) : Runnable {
    override fun run() {
        scheduler.events += context to event
    }
}
