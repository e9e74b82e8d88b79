/*
 * The excuse-document plugin on channel "ai.yoklama/files". pickFile and saveFile open the system
 * document picker or creator for a result; the result is read (DispatchRunnable 9, then 10) or
 * written (DispatchRunnable 8) on a single worker thread, and the answer comes back on the main
 * handler. previewPdf renders one page of PDF bytes to a PNG (BluetoothPdfTask kind 1). One pick or
 * save waits at a time.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.a
import io.flutter.plugin.common.d
import java.util.Locale
import java.util.concurrent.Executors

class ClassroomFilesPlugin : FlutterPlugin, ActivityAware, d, PluginRegistry.ActivityResultListener {
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var context: Context

    /** Extension to MIME type; the first extension of a type is the one a name without one gets. */
    val mimeTypes = linkedMapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "pdf" to "application/pdf",
        "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    )

    private val executor = Executors.newSingleThreadExecutor()
    private var channel: MethodChannel? = null
    private var activityBinding: ActivityPluginBinding? = null
    private var pending: MethodChannel.Result? = null
    private var allowed: Set<String> = emptySet()
    private var saveBytes: ByteArray? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.a
        channel = MethodChannel(binding.c, "ai.yoklama/files").also { it.b(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.b(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickFile" -> {
                val extensions = call.argument<List<*>>("extensions")?.map { it.toString().lowercase(Locale.ROOT) }
                    ?: mimeTypes.keys.toList()
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, extensions.map { mimeTypes[it] ?: "*/*" }.distinct().toTypedArray())
                if (launch(intent, PICK_REQUEST, result)) allowed = extensions.toSet()
            }
            "saveFile" -> {
                val name = call.argument<String>("name") ?: "mazeret"
                val type = call.argument<String>("mimeType")
                    ?: mimeTypes[name.substringAfterLast('.', "").lowercase(Locale.ROOT)] ?: "application/octet-stream"
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                    .putExtra(Intent.EXTRA_TITLE, name)
                if (launch(intent, SAVE_REQUEST, result)) saveBytes = call.argument<ByteArray>("bytes")
            }
            "previewPdf" -> executor.execute(
                BluetoothPdfTask(context, call.argument<ByteArray>("bytes")!!, mainHandler, call.argument<Int>("page") ?: 0, result as a),
            )
            else -> result.notImplemented()
        }
    }

    /** Starts the document screen for a result and keeps [result] until it answers. */
    private fun launch(intent: Intent, requestCode: Int, result: MethodChannel.Result): Boolean {
        val activity = activityBinding?.activity
        when {
            pending != null -> result.error("busy", "Bir dosya işlemi sürüyor.", null)
            activity == null -> result.error("no_activity", "Etkinlik yok.", null)
            else -> {
                pending = result
                activity.startActivityForResult(intent, requestCode)
                return true
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PICK_REQUEST && requestCode != SAVE_REQUEST) return false
        val uri = data?.data
        val bytes = saveBytes
        saveBytes = null
        when {
            resultCode != Activity.RESULT_OK || uri == null -> {
                bytes?.fill(0)
                deliverResult(null)
            }
            requestCode == PICK_REQUEST -> executor.execute(DispatchRunnable(this, uri, allowed, 9))
            else -> executor.execute(DispatchRunnable(this, uri, bytes ?: ByteArray(0), 8))
        }
        return true
    }

    /** Answers the waiting pick or save. */
    fun deliverResult(value: Any?) {
        pending?.success(value)
        pending = null
    }

    fun deliverError(code: String, message: String?) {
        pending?.error(code, message, null)
        pending = null
    }

    private companion object {
        const val PICK_REQUEST = 4031
        const val SAVE_REQUEST = 4032
    }
}

/** Kind 10: the save finished; the waiting call gets true. */
class FileTask(private val plugin: ClassroomFilesPlugin, private val kind: Int) : Runnable {
    override fun run() = plugin.deliverResult(true)
}

/** The read (kind 0) or save (kind 1) failed; the waiting call gets the error with its message. */
class FileErrorTask(private val plugin: ClassroomFilesPlugin, private val e: Exception, private val kind: Int) : Runnable {
    override fun run() = plugin.deliverError(if (kind == 0) "file_read_failed" else "file_save_failed", e.message)
}
