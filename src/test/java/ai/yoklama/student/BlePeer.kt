package ai.yoklama.student

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import unnamed.BleConstants
import unnamed.PlatformViewRegistry
import unnamed.ProximityPlugin
import unnamed.YoklamaRelay

/*
 * The Bluetooth peer link, the host's part (test scope). Robolectric's radio never joins a client's
 * BluetoothGatt to a GATT server; with these two shadows (named in @Config), a client that connects to
 * a BlePeer's address reaches that peer's server: the connection, the MTU and each read and write go
 * to its callbacks, and each response it sends comes back to the client's callback with its status.
 * A server that drops its client tells both callbacks, as the radio does.
 */

/** This phone's address, as a peer sees it. */
const val THIS_PHONE = "02:00:00:00:00:01"

/** A client GATT that, once linked, talks to a peer's server. */
@Implements(BluetoothGatt::class)
class LinkedGatt : ShadowBluetoothGatt() {
    var peer: BlePeer? = null
    lateinit var gatt: BluetoothGatt

    /** The MTU both sides agree on: the lower of the client's request and the peer's largest. */
    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        val peer = peer ?: return super.requestMtu(mtu)
        val agreed = minOf(mtu, peer.mtu)
        peer.server.onMtuChanged(peer.client, agreed)
        gattCallback.onMtuChanged(gatt, agreed, 0)
        return true
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        peer?.request(this, characteristic, null) ?: super.readCharacteristic(characteristic)

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        peer?.request(this, characteristic, characteristic.value) ?: super.writeCharacteristic(characteristic)

    @Implementation
    override fun disconnect() {
        peer?.run { if (isConnected) server.onConnectionStateChange(client, 0, BluetoothProfile.STATE_DISCONNECTED) }
        super.disconnect()
    }
}

/** A GATT server whose responses are kept with their status and handed to a linked client. */
@Implements(BluetoothGattServer::class)
class LinkedGattServer : ShadowBluetoothGattServer() {
    /** Each response as (status, value). */
    val sent = mutableListOf<Pair<Int, ByteArray?>>()
    var onResponse: ((Int, Int, ByteArray?) -> Unit)? = null
    /** The linked client of each client address. */
    val clients = HashMap<String, LinkedGatt>()

    @Implementation
    override fun sendResponse(device: BluetoothDevice, requestId: Int, status: Int, offset: Int, value: ByteArray?): Boolean {
        val done = super.sendResponse(device, requestId, status, offset, value)
        sent += status to value
        onResponse?.invoke(requestId, status, value)
        return done
    }

    @Implementation
    override fun addService(service: BluetoothGattService) = refusals-- <= 0 && super.addService(service)

    companion object {
        /** How many services the next servers refuse. */
        var refusals = 0
    }

    /** Drops the client: its callback and the server's learn that it is disconnected. */
    @Implementation
    override fun cancelConnection(device: BluetoothDevice) {
        clients.remove(device.address)?.run { notifyDisconnection(peer!!.address) }
        notifyDisconnection(device)
    }
}

/**
 * A relay host in reach at [address], as clients see it: a client that connects there reaches [relay]'s
 * server as the device [clientAddress], through a radio that takes an MTU of at most [mtu].
 */
class BlePeer(val relay: YoklamaRelay, val address: String, val mtu: Int, clientAddress: String = THIS_PHONE) {
    /**
     * A second device in reach at [address]: it runs the app's own relay host code with [context], and its
     * Dart side answers each submission with [answer] of it.
     */
    constructor(appContext: Context, address: String, mtu: Int, context: String, answer: (String) -> Any?) : this(
        YoklamaRelay(appContext, MethodChannel(BinaryMessenger(), "ai.yoklama/proximity")).apply {
            MethodChannel(channel.messenger, "dart:ai.yoklama/proximity").b { call, result ->
                result.success(answer(call.argument<String>("payload")!!))
            }
            startServer(context)
        }, address, mtu,
    )

    private val adapter = relay.appContext.getSystemService(BluetoothManager::class.java)!!.adapter
    /** The client, as the server sees it. */
    val client: BluetoothDevice = adapter.getRemoteDevice(clientAddress)
    val server get() = shadowOf(relay.gattServer).gattServerCallback
    private val waiting = HashMap<Int, (Int, ByteArray?) -> Unit>()
    private var requestId = 0

    init {
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            // No server, no answer; else the client sees its services once it discovers them, and is connected at once.
            val served = relay.gattServer ?: return@setGattConnectionInterceptor
            val link = Shadow.extract<LinkedGatt>(gatt)
            link.peer = this
            link.gatt = gatt
            Shadow.extract<LinkedGattServer>(served).let { linked ->
                linked.onResponse = { id, status, value -> waiting.remove(id)?.invoke(status, value) }
                linked.clients[client.address] = link
            }
            served.services.forEach { service ->
                link.addDiscoverableService(BluetoothGattService(service.uuid, service.type).apply {
                    service.characteristics.forEach { addCharacteristic(BluetoothGattCharacteristic(it.uuid, it.properties, it.permissions)) }
                })
            }
            link.notifyConnection(address)
            server.onConnectionStateChange(client, 0, BluetoothProfile.STATE_CONNECTED)
        }
    }

    /** Hands a client's read ([write] null) or write to the server; its response answers the client. */
    fun request(link: LinkedGatt, characteristic: BluetoothGattCharacteristic, write: ByteArray?): Boolean {
        val id = ++requestId
        val target = relay.gattServer!!.getService(characteristic.service.uuid).getCharacteristic(characteristic.uuid)
        val callback = link.gattCallback
        waiting[id] = { status, value ->
            if (write == null) callback.onCharacteristicRead(link.gatt, characteristic, value ?: ByteArray(0), status)
            else callback.onCharacteristicWrite(link.gatt, characteristic, status)
        }
        if (write == null) server.onCharacteristicReadRequest(client, id, 0, target)
        else server.onCharacteristicWriteRequest(client, id, target, false, true, 0, write)
        return true
    }
}

/**
 * A classmate's phone at [address] (radio MTU at most [mtu]) runs the app's own relay client code, called
 * as its Dart side would, against [host], this phone's relay host; [report] gets each line and if it is the last.
 */
fun classmate(host: YoklamaRelay, address: String, mtu: Int, payload: String, report: (String, Boolean) -> Unit) {
    BlePeer(host, THIS_PHONE, mtu, address)
    val messenger = BinaryMessenger()
    ProximityPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(host.appContext, messenger, PlatformViewRegistry()))
    fun step(method: String, args: Any?, next: (Any?) -> Unit) = messenger.send("ai.yoklama/proximity", method, args,
        object : BinaryMessenger.Reply {
            override fun success(value: Any?) = next(value)
            override fun error(code: String, message: String?, details: Any?) = report("failed $code $message", true)
            override fun notImplemented() = report("failed notImplemented", true)
        })
    step("relayConnect", mapOf("deviceId" to THIS_PHONE)) {
        step("relayContext", null) { context ->
            report("context $context", false)
            step("relaySubmit", mapOf("payload" to payload)) { report("got $it", true) }
        }
    }
}

/** The radio sees an advertisement from [address] carrying [serviceData] for the beacon's service, or the device [name]. */
fun radioSees(context: Context, address: String, rssi: Int, serviceData: ByteArray? = null, name: String? = null) {
    val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val uuid16 = (BleConstants.SERVICE_UUID.mostSignificantBits ushr 32).toInt()
    var record = byteArrayOf(2, 1, 6)
    if (serviceData != null) record += byteArrayOf((3 + serviceData.size).toByte(), 0x16, uuid16.toByte(), (uuid16 shr 8).toByte()) + serviceData
    if (name != null) record += byteArrayOf((1 + name.length).toByte(), 0x09) + name.toByteArray()
    val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0)
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
}
