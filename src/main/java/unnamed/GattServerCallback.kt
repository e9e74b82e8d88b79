/*
 * The relay host's GATT server callbacks. ff04 serves the session context; ff02 takes a client's
 * message in numbered chunks (4-byte header: index and count, big-endian) and hands the complete
 * text to Dart as "relayRequest"; ff03 serves Dart's answer in chunks [1, last, data...], or a lone
 * [0] while none is ready. Every callback runs on the main looper, and not at all once the server
 * is closed.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothProfile
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

/** One connected client of the relay host; compared by identity. */
class DeviceAttribute {
    val incoming = ByteArrayOutputStream()
    var nextIndex = 0
    var count = 0
    var mtu = 23
    var response: ByteArray? = null
    var sent = 0
}

class GattServerCallback(val relay: YoklamaRelay) : BluetoothGattServerCallback() {
    private fun post(work: (BluetoothGattServer) -> Unit) {
        relay.mainHandler.post { relay.gattServer?.let(work) }
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) = post {
        // A reconnect stores a new instance, so a delayed disconnect captured for the old one is void.
        if (newState == BluetoothProfile.STATE_CONNECTED) relay.attributes[device.address] = DeviceAttribute()
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) relay.attributes.remove(device.address)
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) = post {
        relay.attributes[device.address]?.mtu = mtu
    }

    override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) = post { server ->
        val attr = relay.attributes[device.address]
        val answer = attr?.response
        val (status, value) = when {
            // Android clients long-read the context with offsets.
            characteristic.uuid == relay.statusCharacteristicUuid ->
                if (offset > relay.payload.size) BluetoothGatt.GATT_INVALID_OFFSET to null
                else BluetoothGatt.GATT_SUCCESS to relay.payload.copyOfRange(offset, relay.payload.size)
            characteristic.uuid != relay.readCharacteristicUuid -> BluetoothGatt.GATT_READ_NOT_PERMITTED to null
            attr == null || answer == null -> BluetoothGatt.GATT_SUCCESS to byteArrayOf(0)
            else -> {
                // The client reads 18 data bytes of a 20-byte chunk; larger MTUs carry up to 178.
                val end = minOf(answer.size, attr.sent + (attr.mtu - 3).coerceIn(20, 180) - 2)
                val last = end == answer.size
                val chunk = byteArrayOf(1, if (last) 1 else 0) + answer.copyOfRange(attr.sent, end)
                attr.sent = end
                // issue 5: DispatchRunnable compiles there; this line is then un-commented as it stands.
                // if (last) relay.mainHandler.postDelayed(DispatchRunnable(relay, device, attr, 1), 1000)
                BluetoothGatt.GATT_SUCCESS to chunk
            }
        }
        server.sendResponse(device, requestId, status, offset, value)
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray?,
    ) = post { server ->
        fun respond(status: Int) {
            if (responseNeeded) server.sendResponse(device, requestId, status, offset, null)
        }
        if (characteristic.uuid != relay.writeCharacteristicUuid) return@post respond(BluetoothGatt.GATT_WRITE_NOT_PERMITTED)
        val bytes = value ?: ByteArray(0)
        val attr = relay.attributes.getOrPut(device.address) { DeviceAttribute() }
        val index = if (bytes.size < 4) -1 else ((bytes[0].toInt() and 0xff) shl 8) or (bytes[1].toInt() and 0xff)
        val count = if (bytes.size < 4) -1 else ((bytes[2].toInt() and 0xff) shl 8) or (bytes[3].toInt() and 0xff)
        if (index == 0) {
            // A new message: the old one and its answer are dropped.
            attr.incoming.reset()
            attr.nextIndex = 0
            attr.count = count
            attr.response = null
            attr.sent = 0
        }
        if (index < 0 || index != attr.nextIndex || count != attr.count || index >= count ||
            attr.incoming.size() + bytes.size - 4 > 65_536
        ) return@post respond(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH)
        attr.incoming.write(bytes, 4, bytes.size - 4)
        attr.nextIndex++
        respond(BluetoothGatt.GATT_SUCCESS)
        if (attr.nextIndex < count) return@post
        val request = mapOf("deviceId" to device.address, "payload" to attr.incoming.toString("UTF-8"))
        relay.channel.invokeMethod("relayRequest", request, object : MethodChannel.Result {
            override fun success(result: Any?) {
                if (result is String) attr.response = result.toByteArray(Charsets.UTF_8) else drop()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = drop()

            override fun notImplemented() = drop()

            // Dart refused the message: the client is let go, unless it has reconnected since.
            fun drop() {
                if (relay.attributes.remove(device.address, attr)) relay.gattServer?.cancelConnection(device)
            }
        })
    }
}
