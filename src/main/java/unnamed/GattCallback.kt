/*
 * The relay client's GATT callbacks and its step queue. Each callback is handled on the main looper,
 * and only while its GATT is still the relay's: the radio may call back inside disconnect, read or
 * write, and handling it there would re-enter the relay.
 */
package unnamed

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

class GattCallback(val relay: YoklamaRelay) : BluetoothGattCallback() {
    private fun post(gatt: BluetoothGatt, work: () -> Unit) {
        relay.mainHandler.post { if (gatt === relay.gatt) work() }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = post(gatt) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // The largest MTU lets each write carry 176 bytes of the message; without it, discovery
            // goes on at the default.
            if (relay.stage == "connect" && !gatt.requestMtu(517)) relay.discoverServices(gatt)
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (relay.pendingResult != null) relay.failOperation(status, "Bluetooth baglantisi koptu") else relay.disconnect()
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = post(gatt) {
        if (relay.stage == "connect") {
            if (status == BluetoothGatt.GATT_SUCCESS) relay.mtu = mtu
            relay.discoverServices(gatt)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = post(gatt) {
        if (relay.stage != "discover" || relay.pendingResult == null) return@post
        if (status != BluetoothGatt.GATT_SUCCESS) {
            relay.failOperation(status, "Ogretmenin Bluetooth servisi okunamadi")
        } else if (relay.refreshAttempted) {
            // A rediscovery after the cache refresh: the context read goes on.
            relay.stage = "context"
            relay.readCharacteristic(relay.statusCharacteristicUuid)
        } else {
            val result = relay.pendingResult
            relay.pendingResult = null
            relay.mainHandler.removeCallbacks(relay.timeoutRunnable)
            result?.success(null)
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        relay.mainHandler.post(BluetoothPdfTask(relay, gatt, characteristic, status, value))
    }

    @Deprecated("Before API 33 the value comes in the characteristic.")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = post(gatt) {
        if (relay.stage != "write" || relay.pendingResult == null) return@post
        if (status != BluetoothGatt.GATT_SUCCESS) {
            relay.failOperation(status, "Bluetooth yazma hatasi")
        } else if (++relay.chunkIndex < relay.chunks.size) {
            relay.writeNextChunk()
        } else {
            relay.stage = "result"
            relay.readCharacteristic(relay.readCharacteristicUuid)
        }
    }
}

/** Runs GATT steps one at a time on the main looper, in the order they were queued (kind 0: a read). */
class GattOperationQueue(val onTimeout: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    fun enqueue(kind: Int, onFail: () -> Unit, action: () -> Boolean, guard: () -> Boolean) {
        val posted = handler.post {
            // A step whose operation has moved on is dropped; one the radio refuses fails it.
            if (guard()) {
                val started = try { action() } catch (e: SecurityException) { false }
                if (!started) onFail()
            }
        }
        if (!posted) onTimeout()
    }
}
