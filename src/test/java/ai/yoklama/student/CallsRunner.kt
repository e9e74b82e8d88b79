package ai.yoklama.student

import android.app.Activity
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Base64
import androidx.biometric.BiometricPrompt
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.ProximityPlugin
import java.io.File

/**
 * The start command: MainActivity under Robolectric, driven by the calls file named by -Dcalls
 * (format in README.md). Not a test: surefire runs it only when named with -Dtest=CallsRunner.
 * Native graphics draw the window's views into a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LinkedGatt::class, LinkedGattServer::class])
class CallsRunner {
    private lateinit var app: AppHarness
    private var lastPermissionRequest: Any? = null
    /** The Dart side's answers, by "CHANNEL METHOD". */
    private val answers = HashMap<String, String>()

    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
        app = AppHarness()
        for (raw in file.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = line.split(Regex("\\s+"), limit = 4)
            when (words[0]) {
                "call" -> {
                    var done = false
                    send(words[1], words[2], words.getOrNull(3)) { done = true }
                    if (!app.runUntil(60_000) { done }) println("reply ${words[1]} ${words[2]} none")
                }
                "send" -> send(words[1], words[2], words.getOrNull(3)) {}
                "listen" -> app.messenger.listen(words[1], words.getOrNull(2)?.let(::fromJson)) { event ->
                    println("event ${words[1]} ${toJson(event)}")
                }
                "cancel" -> app.messenger.cancel(words[1])
                "wait" -> app.pass(words[1].toLong())
                "answer" -> answer(words[1], words[2], words[3])
                "host" -> host(line.split(Regex("\\s+")).drop(1))
                else -> error("unknown line: $line")
            }
            reportHost()
        }
        app.controller.pause().stop().destroy()
    }

    private fun send(channel: String, method: String, json: String?, done: () -> Unit) {
        app.messenger.send(channel, method, json?.let(::fromJson), object : BinaryMessenger.Reply {
            override fun success(value: Any?) = println("reply $channel $method ok ${toJson(value)}").also { lastReply = value; done() }
            override fun error(code: String, message: String?, details: Any?) =
                println("reply $channel $method error $code ${message?.replace("\n", " ")} ${toJson(details)}").also { done() }
            override fun notImplemented() = println("reply $channel $method notImplemented").also { done() }
        })
    }

    /** From now on the Dart side answers the app's calls of [method] on [channel] with [json], printing each. */
    private fun answer(channel: String, method: String, json: String) {
        answers["$channel $method"] = json
        MethodChannel(app.messenger, "dart:$channel").b { call, result ->
            val answer = answers["$channel ${call.method}"] ?: return@b result.notImplemented()
            println("dart $channel ${call.method} ${toJson(call.arguments)}")
            result.success(fromJson(answer))
        }
    }

    /** Acts as the system or a device would. */
    private fun host(words: List<String>) {
        val activity = app.activity
        val application = shadowOf(activity.application)
        when (words[0]) {
            "grant" -> application.grantPermissions(*words.drop(1).toTypedArray())
            "deny" -> application.denyPermissions(*words.drop(1).toTypedArray())
            // answers the pending permission request, as the system dialog does when it closes
            "answer-permissions" -> app.answerPermissions()
            // answers the activity started for a result: `host result ok|cancel [FILE]`
            "result" -> {
                val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity waits for a result")
                val data = words.getOrNull(2)?.let { Intent().setData(Uri.fromFile(File(it).absoluteFile)) }
                val code = if (words[1] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
                // the system's confirm-credential screen tells the key store that the user authenticated
                if (code == Activity.RESULT_OK && started.intent.action == KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL) {
                    app.keyStore.userAuthenticated()
                }
                shadowOf(activity).receiveResult(started.intent, code, data)
            }
            // Play services installed at a version code: `host gms VERSION`
            "gms" -> shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.google.android.gms"
                longVersionCode = words[1].toLong()
                applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
            })
            // the default Firebase app configured, with the token the push service issues: `host firebase [TOKEN]`
            "firebase" -> {
                FirebaseMessaging.initialize(true)
                FirebaseMessaging.getInstance().setToken(words.getOrNull(1))
            }
            // the Bluetooth radio switched on or off: `host bluetooth on|off`
            "bluetooth" -> shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(
                if (words[1] == "on") BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF,
            )
            // an advertisement the radio sees: `host scan ADDRESS RSSI service HEX` or `... name NAME`
            "scan" -> if (words[3] == "name") radioSees(activity, words[1], words[2].toInt(), name = words[4])
            else radioSees(activity, words[1], words[2].toInt(), words[4].chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            // a device in reach hosting the relay: `host peer ADDRESS MTU CONTEXT ANSWER...`
            "peer" -> BlePeer(activity, words[1], words[2].toInt(), words[3]) { payload ->
                println("host peer ${words[1]} got $payload")
                words.drop(4).joinToString(" ")
            }
            // a classmate's phone, a relay client of this phone: `host client ADDRESS MTU PAYLOAD`
            "client" -> {
                var done = false
                val relay = activity.flutterEngine.plugins.filterIsInstance<ProximityPlugin>().single().relay!!
                classmate(relay, words[1], words[2].toInt(), words.drop(3).joinToString(" ")) { line, last ->
                    println("host client ${words[1]} $line")
                    done = last
                }
                app.runUntil(60_000) { done }
            }
            // the device's lock screen: `host lock-screen on|off`
            "lock-screen" -> shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(words[1] == "on")
            // the user answers the biometric prompt once it shows: `host prompt approve|cancel|error`
            "prompt" -> {
                app.runUntil(60_000) { BiometricPrompt.showing != null }
                BiometricPrompt.answer(words[1])
            }
            // a file of BYTES bytes on this machine, for the document screens to answer with: `host file PATH BYTES`
            "file" -> java.io.RandomAccessFile(words[1], "rw").use { it.setLength(words[2].toLong()) }
            // the front camera plays these image files in order, then holds the last: `host front-camera FILE...`
            "front-camera" -> app.frontCamera(words.drop(1))
            "no-front-camera" -> app.frontCamera(null)
            // the activity's window saved as a PNG: `host screenshot FILE`
            "screenshot" -> activity.window.decorView.let { view ->
                val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(picture))
                File(words[1]).apply { parentFile?.mkdirs() }.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // files saved in the app's files folder, as the Dart side saves downloaded models: `host files FILE...`
            "files" -> words.drop(1).forEach { File(it).copyTo(File(activity.filesDir, File(it).name), true) }
            else -> error("unknown host line: ${words.joinToString(" ")}")
        }
    }

    /** Prints what the app asked of the system since the last line. */
    private fun reportHost() {
        val shadow = shadowOf(app.activity)
        val request = shadow.lastRequestedPermission
        if (request != null && request !== lastPermissionRequest) {
            lastPermissionRequest = request
            println("host permission-request ${request.requestCode} ${request.requestedPermissions.joinToString(" ")}")
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            println("host activity ${intent.action} ${intent.data ?: ""}".trimEnd())
        }
    }

    companion object {
        /** The value of the last ok reply, which `{"$last":true}` stands for in a call's JSON. */
        private var lastReply: Any? = null

        fun fromJson(text: String): Any? = convert(JSONArray("[$text]").get(0))

        private fun convert(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject ->
                if (value.length() == 1 && value.has("\$bytes")) Base64.decode(value.getString("\$bytes"), Base64.NO_WRAP)
                else if (value.length() == 1 && value.has("\$last")) lastReply
                else value.keys().asSequence().associateWith { convert(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            is Number -> if (value is Int || value is Double) value else value.toDouble()
            else -> value
        }

        fun toJson(value: Any?): String = JSONArray().put(wrap(value)).toString().let { it.substring(1, it.length - 1) }

        private fun wrap(value: Any?): Any? = when (value) {
            null -> JSONObject.NULL
            is ByteArray -> JSONObject().put("\$bytes", Base64.encodeToString(value, Base64.NO_WRAP))
            is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), wrap(v)) } }
            is Collection<*> -> JSONArray().also { a -> value.forEach { a.put(wrap(it)) } }
            is Array<*> -> wrap(value.toList())
            is IntArray -> wrap(value.toList())
            is LongArray -> wrap(value.toList())
            is DoubleArray -> wrap(value.toList())
            is FloatArray -> wrap(value.toList())
            else -> value
        }
    }
}
