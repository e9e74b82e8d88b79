/*
 * Runs both sides of a small BLE exchange over one custom service. startServer publishes a primary
 * service with one writable and two readable characteristics, while connect, readCharacteristic
 * and writePayload drive a client connection to a peer. Client work is tracked through a single
 * pending MethodChannel result, a stage string and an operationId counter. beginOperation claims
 * the result and arms a 45-second timeout; failOperation or disconnect release it. Delayed and
 * guarded steps capture operationId, and the delayed ones skip their work once it has changed.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresPermission
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Bluetooth LE relay. As a GATT server it exposes one write and two read characteristics;
 * as a GATT client it connects to the teacher's device, reads from its service and writes
 * payloads in numbered chunks.
 */
class YoklamaRelay(
    val appContext: Context,
    val channel: MethodChannel,
) {
    val mainHandler = Handler(Looper.getMainLooper())
    val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * All four UUIDs differ only in their 16-bit part: ff01 is the service, ff02 the write
     * characteristic, and ff03 and ff04 the readable ones.
     */
    val serviceUuid = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    val writeCharacteristicUuid = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    val readCharacteristicUuid = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
    val statusCharacteristicUuid = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb")

    var gattServer: BluetoothGattServer? = null
    /**
     * UTF-8 bytes of the last context passed to startServer, at most 500 bytes.
     */
    var payload = ByteArray(0)
    val attributes = linkedMapOf<String, DeviceAttribute>()

    var gatt: BluetoothGatt? = null
    var pendingResult: MethodChannel.Result? = null
    /**
     * Incremented by every beginOperation and disconnect; captured copies are compared later to
     * tell whether their operation is over.
     */
    var operationId = 0L
    var stage: String = ""
    /**
     * Allows at most one GATT cache refresh per connect, which resets it.
     */
    var refreshAttempted = false

    val scheduler = GattOperationQueue { failOperation(null, "Bluetooth islemi zaman asimina ugradi") }
    var chunks: List<ByteArray> = emptyList()
    var chunkIndex = 0
    /**
     * Starts at the default ATT MTU of 23 and is reset to it by connect; writePayload derives the
     * chunk size from it.
     */
    var mtu = 23
    val buffer = ByteArrayOutputStream()

    /**
     * Fires 45 seconds after beginOperation unless disconnect or a new beginOperation removes it
     * first.
     */
    val timeoutRunnable = Runnable { failOperation(null, "Bluetooth islemi zaman asimina ugradi") }

    fun beginOperation(result: MethodChannel.Result, opStage: String) {
        // Only one client operation may be pending; a second call throws IllegalStateException and
        // leaves the first result untouched.
        if (pendingResult != null) {
            error("Bluetooth islemi zaten suruyor")
        }
        operationId += 1
        pendingResult = result
        stage = opStage
        // Removing before posting keeps only one live timeout per operation.
        mainHandler.removeCallbacks(timeoutRunnable)
        mainHandler.postDelayed(timeoutRunnable, 45_000)
    }

    // region server

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun startServer(contextJson: String) {
        // The limit applies to encoded bytes, not characters, so multibyte text reaches it sooner.
        val encoded = contextJson.toByteArray(Charsets.UTF_8)
        if (encoded.size > 500) {
            throw IllegalArgumentException("relay context too large")
        }
        payload = encoded
        // If a server is already open, only payload is replaced and the existing service is kept.
        if (gattServer != null) return

        val callback = GattServerCallback(this)
        val server = bluetoothManager.openGattServer(appContext, callback)
        if (server == null) {
            error("GATT sunucusu acilamadi")
        }
        gattServer = server
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                writeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        )
        // Both readable characteristics get identical read-only properties and permissions.
        listOf(readCharacteristicUuid, statusCharacteristicUuid).forEach {
            service.addCharacteristic(
                BluetoothGattCharacteristic(
                    it,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                )
            )
        }
        // error throws IllegalStateException to the caller; the server is closed first, so a retry
        // opens a new one.
        if (!server.addService(service)) {
            server.close()
            gattServer = null
            error("GATT servisi eklenemedi")
        }
    }

    // endregion

    // region client

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun connect(result: MethodChannel.Result, peerDeviceId: String) {
        // Tearing down first fails any pending result with relay_disconnected and closes the old
        // GATT, so beginOperation never finds a leftover result.
        disconnect()
        mtu = 23
        refreshAttempted = false
        beginOperation(result, "connect")
        val device = bluetoothManager.adapter.getRemoteDevice(peerDeviceId)
        val callback = GattCallback(this)
        // autoConnect false requests a direct connection, and TRANSPORT_LE forces LE even on
        // dual-mode devices.
        gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        // Bumping operationId invalidates delayed rediscovery and guarded reads captured for the
        // old connection.
        operationId += 1
        mainHandler.removeCallbacks(timeoutRunnable)
        pendingResult?.error("relay_disconnected", "Bluetooth baglantisi kapandi", null)
        pendingResult = null
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun discoverServices(gatt: BluetoothGatt) {
        stage = "discover"
        // A false return means the request never started, so the operation fails at once instead
        // of waiting for the timeout.
        if (!gatt.discoverServices()) {
            failOperation(null, "Ogretmenin Bluetooth servisi okunamadi")
        }
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun readCharacteristic(uuid: UUID) {
        val activeGatt = gatt
        val characteristic = activeGatt
            ?.getService(serviceUuid)
            ?.getCharacteristic(uuid)
        // A characteristic counts as missing unless the service exists, contains it and advertises
        // PROPERTY_READ.
        if (activeGatt == null || characteristic == null || (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            val services = activeGatt?.services?.joinToString { it.uuid.toString() }
            Log.w("YoklamaRelay", "Missing readable characteristic $uuid; services=$services")
            // Context okunurken servis görünmüyorsa GATT önbelleği bir kez yenilenir.
            if (activeGatt != null && stage == "context" && !refreshAttempted) {
                refreshAttempted = true
                val refreshed = try {
                    // A non-Boolean or null return counts as false, and so do lookup and access
                    // failures.
                    activeGatt.javaClass.getMethod("refresh").invoke(activeGatt) as? Boolean ?: false
                } catch (e: ReflectiveOperationException) {
                    false
                } catch (e: SecurityException) {
                    false
                }
                if (refreshed) {
                    val id = operationId
                    stage = "refresh"
                    // Rediscovery waits 700 ms and runs only if no other operation or disconnect
                    // has changed operationId in the meantime.
                    mainHandler.postDelayed({ if (operationId == id) discoverServices(activeGatt) }, 700)
                    return
                }
            }
            failOperation(
                null,
                "Ogretmenin Bluetooth okuma servisi bulunamadi. Ogretmen uygulamasini guncelleyip yoklamayi yeniden acin.",
            )
            return
        }
        // The guard lambda captures id, stage and the GATT instance, so it is true only while this
        // operation, stage and connection are all still current.
        val id = operationId
        val readStage = stage
        scheduler.enqueue(
            0,
            { failOperation(null, "Bluetooth okuma baslatilamadi") },
            { activeGatt.readCharacteristic(characteristic) },
            { operationId == id && stage == readStage && gatt === activeGatt },
        )
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun writePayload(result: MethodChannel.Result, message: String) {
        val bytes = message.toByteArray(Charsets.UTF_8)
        // Accepts 1 to 65,536 UTF-8 bytes; empty input also throws.
        if (bytes.isEmpty() || bytes.size > 65_536) {
            throw IllegalArgumentException("relay payload too large")
        }
        if (gatt == null) {
            error("Ogretmene baglanilmadi")
        }
        beginOperation(result, "write")
        buffer.reset()
        chunkIndex = 0
        // Bytes per write are the MTU minus the 3-byte ATT header, clamped to 20..180: 20 at MTU
        // 23 and 180 at MTU 517.
        val size = (mtu - 3).coerceAtLeast(20).coerceAtMost(180)
        // Each chunk starts with a 4-byte header: chunk index and chunk count (big-endian).
        val dataSize = size - 4
        // e.g. at MTU 23 each chunk carries 16 data bytes, so a 40-byte message gives three chunks
        // with headers 00 00 00 03, 00 01 00 03 and 00 02 00 03; the 65,536-byte limit keeps both
        // counters within two bytes.
        val body = bytes.toList().chunked(dataSize)
        chunks = body.mapIndexed { index, part ->
            byteArrayOf(((index shr 8) and 0xff).toByte(), (index and 0xff).toByte(), ((body.size shr 8) and 0xff).toByte(), (body.size and 0xff).toByte()) + part.toByteArray()
        }
        // Only the chunk at chunkIndex is sent here.
        writeNextChunk()
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun writeNextChunk() {
        val characteristic = gatt
            ?.getService(serviceUuid)
            ?.getCharacteristic(writeCharacteristicUuid)
            ?: run {
                failOperation(null, "Ogretmen servisi bulunamadi")
                return
            }
        // WRITE_TYPE_DEFAULT requests a write with response.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = chunks[chunkIndex]
        // A false or null return means the write was not started, which fails the operation
        // immediately.
        if (gatt?.writeCharacteristic(characteristic) != true) {
            failOperation(null, "Bluetooth yazma baslatilamadi")
        }
    }

    // endregion

    // region completion

    fun failOperation(status: Int?, message: String) {
        // The details map reports stage, mtu and the GATT status, which is null for failures
        // raised locally.
        pendingResult?.error(
            "relay_failed",
            message,
            mapOf(
                "stage" to stage,
                "mtu" to mtu,
                "gattStatus" to status,
            ),
        )
        // Clearing the result before disconnect stops disconnect from sending a second,
        // relay_disconnected error to the same result.
        pendingResult = null
        disconnect()
    }

    // endregion
}
