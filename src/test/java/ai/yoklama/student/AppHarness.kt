package ai.yoklama.student

import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import io.flutter.plugin.common.BinaryMessenger
import keystore.AndroidKeyStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** What the Dart side got back for one call. */
data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null)

/** Starts MainActivity under Robolectric and plays the Dart side on its engine, for the tests and the calls file. */
class AppHarness {
    /** The device's key store, installed before the app starts, as the system does. */
    val keyStore: AndroidKeyStore = AndroidKeyStore.install(RuntimeEnvironment.getApplication())
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine.dartExecutor

    /** Sends a call; [onReply] gets the answer whenever it comes. */
    fun send(channel: String, method: String, arguments: Any? = null, onReply: (Reply) -> Unit) {
        messenger.send(channel, method, arguments, object : BinaryMessenger.Reply {
            override fun success(value: Any?) = onReply(Reply("ok", value))
            override fun error(code: String, message: String?, details: Any?) = onReply(Reply("error", details, code, message))
            override fun notImplemented() = onReply(Reply("notImplemented"))
        })
    }

    /** Sends a call and runs the app until it answers (null if it does not within 60 s of looper time). */
    fun call(channel: String, method: String, arguments: Any? = null): Reply? {
        var reply: Reply? = null
        send(channel, method, arguments) { reply = it }
        runUntil(60_000) { reply != null }
        return reply
    }

    /**
     * Runs the main looper and gives the app's threads real time until [done]; while nothing is left
     * to run now, the looper clock moves to its next delayed task, [maxMillis] in all at most.
     */
    fun runUntil(maxMillis: Long, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + maxMillis
        var quiet = 0
        while (true) {
            looper.idle()
            if (done()) return true
            Thread.sleep(10)
            if (++quiet < 5) continue
            quiet = 0
            val now = SystemClock.uptimeMillis()
            if (now >= end) return done()
            val next = looper.nextScheduledTaskTime.toMillis()
            val step = if (next > now) next - now else 100
            looper.idleFor(Duration.ofMillis(minOf(step, end - now)))
        }
    }

    /**
     * Closes the system permission dialog as the user left it: the grant state of each permission asked
     * for goes back to the activity through the framework's own dispatch, which also ends the request.
     */
    fun answerPermissions() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchActivityResult",
            ClassParameter.from(String::class.java, "@android:requestPermissions:"),
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Int::class.javaPrimitiveType, Activity.RESULT_OK),
            ClassParameter.from(Intent::class.java, data),
            ClassParameter.from(String::class.java, "permissions"),
        )
    }

    /**
     * The front camera plays [files] (null: the device has its back camera only), and the system's camera
     * service knows it: lens front, the first frame's size as its pixel array, 15 fps, fixed focus.
     */
    fun frontCamera(files: List<String>?) {
        unnamed.CameraBinder.shared.useFrontCamera(files)
        val system = activity.getSystemService(CameraManager::class.java)!!
        if ("1" in system.cameraIdList) shadowOf(system).removeCamera("1")
        if (files == null) return
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).run {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            files.firstOrNull()?.let { ImageIO.read(File(it)) }?.let { set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(it.width, it.height)) }
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 15)))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_OFF))
        }
        shadowOf(system).addCamera("1", chars)
    }

    /** Lets [millis] of looper time pass, with the app's threads running alongside. */
    fun pass(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        runUntil(millis) { SystemClock.uptimeMillis() >= end }
    }
}
