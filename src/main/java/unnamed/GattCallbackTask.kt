/*
 * Runnable for one GATT step. Kind 0 continues with service discovery, and any other kind reads
 * the configured characteristic. Either step runs only if the relay still holds the same gatt, a
 * pending result, the same operation token and the matching stage; otherwise it does nothing.
 */
package unnamed

import android.bluetooth.BluetoothGatt

class GattCallbackTask(
    val owner: YoklamaRelay,
    val gatt: BluetoothGatt,
    val token: Long,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // A mismatched token or stage means the operation has moved on, so a late callback
                // is dropped.
                val matches = owner.gatt === gatt &&
                    owner.pendingResult != null &&
                    owner.operationId == token &&
                    owner.stage == "refresh"
                if (matches) owner.discoverServices(gatt)
            }
            else -> {
                val matches = owner.gatt === gatt &&
                    owner.pendingResult != null &&
                    owner.operationId == token &&
                    owner.stage == "result"
                if (matches) owner.readCharacteristic(owner.readCharacteristicUuid!!)
            }
        }
    }
}
