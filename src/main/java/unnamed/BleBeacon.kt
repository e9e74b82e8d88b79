/*
 * The presence beacon: the app's service UUID, the advertiser that sends a nonce's 16-byte pseudonym
 * as that service's data, and the advertise callback that answers the Dart call. The scanner shares
 * the adapter check and the failure type.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import io.flutter.plugin.common.a
import java.util.Base64
import java.util.UUID

object BleConstants {
    /**
     * The beacon's service. It has the 16-bit Bluetooth base form, so flags and 16 bytes of service
     * data fit the 31-byte advertisement.
     */
    @JvmField
    val SERVICE_UUID: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
}

/** A failure whose code and message go back to the Dart side as they are. */
class ProximityException(val code: String, message: String) : Exception(message)

/** The adapter, when there is one and it is on. */
fun enabledAdapter(context: Context): BluetoothAdapter {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    if (adapter == null || !adapter.isEnabled) throw ProximityException("bluetooth_off", "Bluetooth kapalı")
    return adapter
}

/** Advertises one pseudonym at a time as the service data of [BleConstants.SERVICE_UUID]. */
class BleAdvertiser(val context: Context) {
    var callback: AdvertiseCallback? = null

    /** Replaces the running advertisement; [handler] gets the outcome. */
    fun advertise(nonce: String, handler: AdvertiseResultHandler) {
        // The nonce comes as 32 hex or 22 base64url characters, the two forms a scanner accepts.
        val pseudonym = when {
            Regex("^[0-9a-fA-F]{32}$").matches(nonce) -> ByteArray(16) { nonce.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            Regex("^[A-Za-z0-9_-]{22}$").matches(nonce) -> Base64.getUrlDecoder().decode("$nonce==")
            else -> throw ProximityException("invalid_nonce", "Geçersiz yoklama anahtarı")
        }
        val advertiser = enabledAdapter(context).bluetoothLeAdvertiser
            ?: throw ProximityException("advertise_unsupported", "Bu cihaz Bluetooth yayını yapamıyor")
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder().addServiceData(ParcelUuid(BleConstants.SERVICE_UUID), pseudonym).build()
        try {
            callback?.let { advertiser.stopAdvertising(it) }
            callback = handler
            advertiser.startAdvertising(settings, data, handler)
        } catch (e: SecurityException) {
            throw ProximityException("permission_denied", "Bluetooth yayını için izin verilmedi")
        }
    }

    fun stop() {
        val current = callback ?: return
        callback = null
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(current)
    }
}

/** Answers a start (kind 0) or an update (kind 1) of the beacon once the radio reports. */
class AdvertiseResultHandler(val plugin: ProximityPlugin, val result: a, val kind: Int) : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        result.c(null)
    }

    override fun onStartFailure(errorCode: Int) {
        result.b(errorCode, if (kind == 0) "advertise_failed" else "advertise_update_failed", "Bluetooth yayını başlatılamadı ($errorCode)")
        // Nothing advertises any more, so a later update answers not_started.
        plugin.advertiser = null
    }
}
