/*
 * Runs one of two background jobs picked by kind, keeping the inputs in shared untyped slots that
 * run casts back to their types. Kind 0 handles a characteristic read for a YoklamaRelay: it drops
 * reads that do not fit the relay's current state, completes the pending result with a context
 * string, or collects a chunked result in the relay's buffer and reads again until the last chunk
 * arrives. Kind 1 writes PDF bytes to a cache file, renders one page to a PNG and posts either the
 * reply or an error to the handler.
 */
package unnamed

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.a
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import kotlin.math.min

/**
 * Kind 0 handles a Bluetooth characteristic read; kind 1 renders one PDF page to a PNG preview.
 */
class BluetoothPdfTask private constructor(
    val kind: Int,
    val first: Any,
    val second: Any,
    val third: Any,
    val status: Int,
    val bytes: ByteArray,
) : Runnable {
    constructor(
        relay: YoklamaRelay,
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
        bytes: ByteArray,
    ) : this(0, relay, gatt, characteristic, status, bytes)

    /**
     * The page number goes into the status slot, and the handler and result take the second and
     * third slots.
     */
    constructor(context: Context, bytes: ByteArray, handler: Handler, page: Int, result: a) :
        this(1, context, handler, result, page, bytes)

    override fun run() {
        if (kind == 0) {
            val relay = first as YoklamaRelay
            val activeGatt = second as BluetoothGatt
            val characteristic = third as BluetoothGattCharacteristic
            val gatt = relay.gatt
            val timeout = relay.timeoutRunnable
            val handler = relay.mainHandler
            val contextId = relay.statusCharacteristicUuid
            val output = relay.buffer
            val resultId = relay.readCharacteristicUuid
            // Ignores the read if it came from another GATT object, if nothing is waiting for a
            // result, or if the characteristic does not match the relay's current stage.
            if (
                gatt != activeGatt ||
                relay.pendingResult == null ||
                !(characteristic.uuid == contextId && relay.stage == "context") &&
                !(characteristic.uuid == resultId && relay.stage == "result")
            ) {
                Unit
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                relay.failOperation(status, "Bluetooth okuma hatasi")
            } else if (relay.stage == "context" && characteristic.uuid == contextId) {
                val result = relay.pendingResult
                relay.pendingResult = null
                handler.removeCallbacks(timeout)
                result?.success(String(bytes, StandardCharsets.UTF_8))
            } else if (relay.stage == "result" && characteristic.uuid == resultId) {
                when {
                    // A single zero byte schedules a GattCallbackTask for the same operation 300
                    // ms later instead of finishing.
                    bytes.size == 1 && bytes[0].toInt() == 0 ->
                        handler.postDelayed(GattCallbackTask(relay, activeGatt, relay.operationId, 1), 300)

                    // Each chunk is laid out as byte 0 = 1, byte 1 = last-chunk flag, then the
                    // payload. The collected payload may not go past 65536 bytes, so a 20-byte
                    // chunk adds 18 bytes.
                    bytes.size >= 2 &&
                        bytes[0].toInt() == 1 &&
                        output.size() + bytes.size - 2 <= 65536 -> {
                        output.write(bytes, 2, bytes.size - 2)
                        // The pending result is cleared and the timeout removed before completing,
                        // so a later read finds nothing pending and is ignored.
                        if (bytes[1].toInt() == 1) {
                            val response = output.toByteArray()
                            val result = relay.pendingResult
                            relay.pendingResult = null
                            handler.removeCallbacks(timeout)
                            result?.success(String(response, StandardCharsets.UTF_8))
                        } else {
                            // This is not the last chunk, so the same characteristic is read again
                            // to get the next one.
                            relay.readCharacteristic(resultId)
                        }
                    }

                    else -> relay.failOperation(null, "Bluetooth yaniti gecersiz")
                }
            }
        } else {
            val context = first as Context
            val handler = second as Handler
            val result = third as a
            var input: File? = null
            var buffer: Bitmap? = null
            try {
                val file = File.createTempFile("excuse_preview_", ".pdf", context.cacheDir)
                input = file
                file.writeBytes(bytes)
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { source ->
                    PdfRenderer(source).use { pdf ->
                        require(status in 0 until pdf.pageCount)
                        pdf.openPage(status).use { page ->
                            val scale = min(1200.0 / page.width, 1600.0 / page.height)
                            val width = (page.width * scale).toInt().coerceAtLeast(1)
                            val height = (page.height * scale).toInt().coerceAtLeast(1)
                            val preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            buffer = preview
                            // A new bitmap is transparent, so white is painted first to give the
                            // page an opaque background.
                            Canvas(preview).drawColor(Color.WHITE)
                            page.render(preview, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            val image = ByteArrayOutputStream()
                            check(preview.compress(Bitmap.CompressFormat.PNG, 100, image))
                            handler.post(
                                SuccessReplyTask(
                                    0,
                                    result,
                                    mapOf("bytes" to image.toByteArray(), "count" to pdf.pageCount),
                                ),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // General failures and out-of-memory errors are posted as separate ErrorReplyTask
                // codes, 1 and 2.
                handler.post(ErrorReplyTask(result, 1))
            } catch (e: OutOfMemoryError) {
                handler.post(ErrorReplyTask(result, 2))
            } finally {
                // The bitmap and the temporary file are released on every path. The PNG bytes were
                // already copied out into the reply map.
                buffer?.recycle()
                input?.delete()
            }
        }
    }
}
