/*
 * Nearby sightings: a low-latency scan with no filter, since advertisers that send only a name carry
 * no service data. BleScanCallback turns each result into a pseudonym and hands it to the dispatcher,
 * which sends it as one event on the plugin's event channel.
 */
package unnamed

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context

class BleScanner(val context: Context, @JvmField val handler: CallbackDispatcher) {
    var callback: BleScanCallback? = null

    fun start() {
        val scanner = enabledAdapter(context).bluetoothLeScanner
            ?: throw ProximityException("scan_unsupported", "Bu cihaz Bluetooth taraması yapamıyor")
        val created = BleScanCallback(this)
        try {
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), created)
        } catch (e: SecurityException) {
            throw ProximityException("permission_denied", "Bluetooth taraması için izin verilmedi")
        }
        callback = created
    }

    fun stop() {
        val current = callback ?: return
        callback = null
        context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(current)
    }
}

/** Kind 3: one sighting becomes the event `{pseudonym, rssi, deviceId}`. */
class CallbackDispatcher(val plugin: ProximityPlugin, val kind: Int) : (String, Int, String) -> Unit {
    override fun invoke(pseudonym: String, rssi: Int, deviceId: String) {
        plugin.eventSink?.success(mapOf("pseudonym" to pseudonym, "rssi" to rssi, "deviceId" to deviceId))
    }
}
