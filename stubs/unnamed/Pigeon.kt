// Stand-in for the Flutter camera plugin's generated pigeon code and Flutter's BasicMessageChannel:
// messenger, channels, codec, instance manager, result callbacks and the proxy APIs the channel code
// names. Messages stay Java objects in one process, so the codec is identity.
package unnamed

import android.util.Log

interface Messenger {
    fun send(channel: String, message: Any?, reply: ReplyHandler?)
    fun setMessageHandler(channel: String, handler: MessageHandler?)
}

/** An in-process messenger: each channel name maps to one handler; no handler replies null, as Flutter does. */
class LoopbackMessenger : Messenger {
    val handlers = HashMap<String, MessageHandler>()

    override fun send(channel: String, message: Any?, reply: ReplyHandler?) {
        val handler = handlers[channel]
        if (handler == null) reply?.onReply(null)
        else handler.onMessage(message) { reply?.onReply(it) }
    }

    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}

fun interface ReplyHandler { fun onReply(response: Any?) }

fun interface MessageHandler { fun onMessage(message: Any?, reply: ReplyChannel) }

fun interface ReplyChannel { fun reply(reply: Any?) }

/** Receives a boxed kotlin.Result. */
fun interface ResultCallback { fun invoke(result: Any?) }

interface ChannelCodec

class DefaultCodec(val kind: Int) : ChannelCodec {
    companion object {
        @JvmField val instance = DefaultCodec(0)
    }
}

class PigeonChannel(val messenger: Messenger, val name: String, val codec: ChannelCodec, taskQueue: Int) {
    fun send(message: Any?, reply: ReplyHandler?) = messenger.send(name, message, reply)

    fun setHandler(handler: MessageHandler?) = messenger.setMessageHandler(name, handler)
}

/** Keeps native and Dart-made objects under shared ids; the host's ids start at 65536. */
class InstanceManager {
    private val byId = HashMap<Long, Any>()
    private var nextId = 65536L

    fun containsInstance(instance: Any?): Boolean = byId.values.any { it === instance }

    fun addHostCreatedInstance(instance: Any): Long {
        val id = nextId++
        byId[id] = instance
        return id
    }

    fun addDartCreatedInstance(instance: Any, identifier: Long) {
        require(!byId.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        byId[identifier] = instance
    }

    fun getInstance(identifier: Long): Any? = byId[identifier]
}

class ProxyApiRegistrar(@JvmField val binaryMessenger: Messenger) {
    @JvmField val instanceManager = InstanceManager()
    @JvmField var ignoreCallsToDart = false
    val codec: ChannelCodec = DefaultCodec(0)
}

object HashCombiner {
    @JvmStatic
    fun formatCause(a: String, cause: Throwable?, b: String, c: String): String = a + cause + b + c
}

/** The error list a pigeon handler replies with. */
internal fun pigeonErrorList(e: Throwable): List<Any?> =
    if (e is PigeonError) listOf(e.code, e.message, e.details)
    else listOf(e.javaClass.simpleName, e.toString(), HashCombiner.formatCause("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e)))

/** Decodes a pigeon_newInstance reply; kind 8 is the FallbackStrategy channel's. */
class ReplyCallback(val target: Any, val kind: Int) : ReplyHandler {
    override fun onReply(response: Any?) {
        (target as ResultCallback).invoke(
            when {
                response !is List<*> -> PigeonResults.failure(PigeonError("channel-error",
                    "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.FallbackStrategy.pigeon_newInstance'.", ""))
                response.size > 1 -> PigeonResults.failure(PigeonError(response[0] as String?, response[1] as String?, response[2]))
                else -> PigeonResults.success(Unit)
            }
        )
    }
}

abstract class RecordingApi(@JvmField val registrar: ProxyApiRegistrar) {
    abstract fun close(recording: Any?)
    abstract fun pause(recording: Any?)
    abstract fun resume(recording: Any?)
    abstract fun stop(recording: Any?)
}

/** Handles Recording.close/pause/resume/stop (kinds 0-3) for the instance whose id is argument 0. */
class RecordingHandler(val api: RecordingApi, val kind: Int) : MessageHandler {
    override fun onMessage(message: Any?, reply: ReplyChannel) {
        val id = (message as List<*>)[0]
        val recording = if (id is Long) api.registrar.instanceManager.getInstance(id) else id
        reply.reply(try {
            when (kind) {
                0 -> api.close(recording)
                1 -> api.pause(recording)
                2 -> api.resume(recording)
                else -> api.stop(recording)
            }
            listOf(null)
        } catch (e: Throwable) {
            pigeonErrorList(e)
        })
    }
}

open class CameraServiceHolder(@JvmField var service: ProxyApiRegistrar)
abstract class IntegerRangeApi(@JvmField var service: ProxyApiRegistrar)
class IntegerRangeProxyApi(service: ProxyApiRegistrar) : IntegerRangeApi(service)
abstract class SizeApi(@JvmField var service: ProxyApiRegistrar)
class SizeProxyApi(service: ProxyApiRegistrar) : SizeApi(service)

/** The callback object a Dart-side constructor call registers (PigeonChannelDispatcher kind 13). */
class ConfigureCallback(val holder: CameraServiceHolder)

class CameraControlProxy(registrar: ProxyApiRegistrar) : CameraControlApi(registrar)

class Camera2Control
class FallbackStrategyInstance
class CameraResource
class CreationOption
class ResourceResult
interface CameraInfoRef
interface CameraControlRef
