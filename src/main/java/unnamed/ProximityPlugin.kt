/*
 * Connects a Flutter method channel and event channel to Bluetooth advertising, scanning and a
 * relay that can host a GATT server or connect to a remote device. onAttachedToEngine builds the
 * channels and the relay. onMethodCall then drives the advertiser, scanner and relay by method
 * name, and onDetachedFromEngine stops them all and unregisters both handlers. The event sink is
 * held only between onListen and onCancel. Any failure inside onMethodCall becomes a reply
 * carrying a code and a message instead of escaping to the channel.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Bluetooth yayını, tarama ve röle işlemlerini Flutter kanallarına bağlayan eklenti.
class ProximityPlugin : FlutterPlugin, io.flutter.plugin.common.d, StreamListener {
    lateinit var methodChannel: MethodChannel
    lateinit var eventChannel: ObservationChannel
    lateinit var context: Context
    var advertiser: BleAdvertiser? = null
    var scanner: BleScanner? = null
    var eventSink: ObservationSink? = null
    /**
     * This is created once in onAttachedToEngine, so branches that use relay!! expect attach to
     * have run first.
     */
    var relay: YoklamaRelay? = null

    override fun onListen(sink: ObservationSink?) {
        eventSink = sink
    }

    val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.a
        methodChannel = MethodChannel(binding.c, "ai.yoklama/proximity")
        methodChannel.b(this)
        // context must already be set here, because the relay is built from it and from the method
        // channel.
        relay = YoklamaRelay(context, methodChannel)
        eventChannel = ObservationChannel(binding.c, "ai.yoklama/proximity/events")
        eventChannel.setStreamListener(this)
    }

    override fun onCancel() {
        eventSink = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.b(null)
        eventChannel.setStreamListener(null)
        advertiser?.stop()
        scanner?.stop()
        // Engine yok oluyor: her yerel durumu açıkça topla — sunucudaki GATT yöneticisi ve bağlı
        // barındırma istemcisi dahil.
        relay?.run {
            // This is the same teardown as relayHostStop, plus disconnect so a client link is
            // closed too.
            gattServer?.close()
            gattServer = null
            attributes.clear()
            payload = ByteArray(0)
            disconnect()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // ProximityException is caught first so its own code is sent. Any other exception,
        // including a failed argument cast or !! on a null relay, is reported as unexpected with
        // its class name and message.
        try {
        when (call.a) {
            "startAdvertising" -> {
                val created = BleAdvertiser(context)
                val previous = advertiser
                // The field is set only after advertise returns, so a throwing advertise leaves
                // the previous advertiser in place; otherwise the previous one is stopped. The
                // handler is given result, and this branch sends no reply itself.
                created.advertise(call.a("nonce") as String, AdvertiseResultHandler(this, result as io.flutter.plugin.common.a, 0))
                previous?.stop()
                advertiser = created
            }
            "stopAdvertising" -> {
                advertiser?.stop()
                advertiser = null
                (result as io.flutter.plugin.common.a).c(null)
            }
            "startScanning" -> {
                val created = BleScanner(context, CallbackDispatcher(this, 3))
                created.start()
                scanner?.stop()
                scanner = created
                (result as io.flutter.plugin.common.a).c(null)
            }
            "stopScanning" -> {
                scanner?.stop()
                scanner = null
                (result as io.flutter.plugin.common.a).c(null)
            }
            "relayHost" -> {
                relay!!.startServer(call.a("context") as String)
                (result as io.flutter.plugin.common.a).c(null)
            }
            "relayHostUpdate" -> {
                val r = relay!!
                val t = call.a("context") as String
                val b = t.toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes, not characters: 250 two-byte letters such as ş
                // give 500 bytes and pass, while 251 give 502 and are rejected.
                if (b.size > 500) throw IllegalArgumentException("relay context too large")
                r.payload = b
                (result as io.flutter.plugin.common.a).c(null)
            }
            "relayHostStop" -> {
                relay?.run {
                    gattServer?.close()
                    gattServer = null
                    attributes.clear()
                    payload = ByteArray(0)
                }
                (result as io.flutter.plugin.common.a).c(null)
            }
            "relayConnect" -> relay!!.connect(result as io.flutter.plugin.common.a, call.a("deviceId") as String)
            "relayContext" -> relay!!.run {
                // The operation is registered before the read starts. A null status UUID makes !!
                // throw, and the generic catch reports it.
                beginOperation(result as io.flutter.plugin.common.a, "context")
                readCharacteristic(statusCharacteristicUuid!!)
            }
            "relaySubmit" -> relay!!.writePayload(result as io.flutter.plugin.common.a, call.a("payload") as String)
            "relayDisconnect" -> {
                relay?.disconnect()
                (result as io.flutter.plugin.common.a).c(null)
            }
            "writeLocalChannel" -> (result as io.flutter.plugin.common.a).b(null, "not_implemented", "Yerel kanal GATT sunucusu henuz baglanmadi. Cevrimici yol calisiyor.")
            "updateAdvertisement" -> {
                val current = advertiser
                // An update needs a running advertiser. Unlike startAdvertising it reuses that
                // advertiser and passes 1 instead of 0 to the handler.
                if (current == null) (result as io.flutter.plugin.common.a).b(null, "not_started", "Bluetooth yayını açık değil")
                else current.advertise(call.a("nonce") as String, AdvertiseResultHandler(this, result as io.flutter.plugin.common.a, 1))
            }
            else -> (result as io.flutter.plugin.common.a).a()
        }
        } catch (error: ProximityException) {
            (result as io.flutter.plugin.common.a).b(null, error.code, error.message)
        } catch (t: Exception) {
            (result as io.flutter.plugin.common.a).b(null, "unexpected", "${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
