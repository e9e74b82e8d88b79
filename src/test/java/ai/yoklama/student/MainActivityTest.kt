/*
 * Drives the Android side of the app through its Flutter method channels under Robolectric. Each
 * test sends a method call through AppHarness and compares the Reply, or holds a callback open and
 * then finishes a system permission dialog. The permissions and push channels both open permission
 * dialogs, but they use distinct request codes. Their pending results live in shared objects that
 * outlive a test, so start clears them and resets Firebase before it builds a fresh harness. Play
 * services, Firebase tokens, grants, the keyguard and the camera are set through shadows before a
 * call, so each reply follows the state set just before it.
 */
package ai.yoklama.student

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.NotificationPermissionState
import unnamed.PermissionState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var app: AppHarness

    @Before
    fun start() {
        // PermissionState and NotificationPermissionState are objects, so without this a request
        // left waiting by an earlier test would still be held here and would be completed by this
        // test's dialogs.
        PermissionState.pendingResult = null
        NotificationPermissionState.pendingResult = null
        // Each test starts with Firebase unconfigured; the push test switches it on with
        // initialize(true) to get past yapilandirma_yok to the token checks.
        FirebaseMessaging.initialize(false)
        app = AppHarness()
    }

    /**
     * Registers an enabled com.google.android.gms package with the given version code. The push
     * status reads this package, so the version alone decides between play_services_guncellenmeli
     * and the later reasons.
     */
    private fun installPlayServices(version: Long) =
        shadowOf(app.activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = version
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })

    @Test
    fun permissionsAreReadRequestedAndAnsweredFromTheGrantState() {
        val camera = Manifest.permission.CAMERA
        // durum only reads the grant state and opens no dialog, so a camera that was never granted
        // reads false.
        assertEquals(Reply("ok", mapOf(camera to false)), app.call("ai.yoklama/permissions", "durum", listOf(camera)))

        var first: Reply? = null
        app.send("ai.yoklama/permissions", "iste", listOf(camera)) { first = it }
        val request = shadowOf(app.activity).lastRequestedPermission
        // The permissions channel asks with code 4025 and push asks with 4021, so each dialog's
        // answer goes back to the channel that opened it.
        assertEquals(4025, request.requestCode)
        assertEquals(listOf(camera), request.requestedPermissions.toList())
        // There is no reply yet, because iste holds its result until the system answers the
        // dialog.
        assertNull(first)
        shadowOf(app.activity).grantPermissions(camera)
        app.answerPermissions()
        assertEquals(Reply("ok", mapOf(camera to true)), first)
        // The held result is cleared once it has been answered, so a later dialog result finds
        // nothing to complete.
        assertNull(PermissionState.pendingResult)

        // a second request while one waits: the earlier one is completed first with the state as it
        // stands; the system then interrupts the new one with empty results, answered from the state too
        val scan = Manifest.permission.BLUETOOTH_SCAN
        app.send("ai.yoklama/permissions", "iste", listOf(scan)) { first = it }
        var second: Reply? = null
        app.send("ai.yoklama/permissions", "iste", listOf(camera, scan)) { second = it }
        // The first request is completed with the grants as they stand when the second arrives;
        // scan was never granted, so it reads false.
        assertEquals(Reply("ok", mapOf(scan to false)), first)
        assertEquals(Reply("ok", mapOf(camera to true, scan to false)), second)

        // nothing left to ask: answered at once
        assertEquals(Reply("ok", mapOf(camera to true)), app.call("ai.yoklama/permissions", "iste", listOf(camera)))
    }

    @Test
    fun settingsScreenOpensAndUnknownMethodsAreNotImplemented() {
        assertEquals(Reply("ok"), app.call("ai.yoklama/permissions", "ayarlariAc"))
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:${app.activity.packageName}", intent.data.toString())
        assertEquals(Reply("notImplemented"), app.call("ai.yoklama/permissions", "nope"))
        assertEquals(Reply("notImplemented"), app.call("ai.yoklama/push", "nope"))
    }

    @Test
    fun pushStatusFollowsPlayServicesFirebaseAndTheNotificationPermission() {
        val push = "ai.yoklama/push"
        // Each step removes one blocker, and the reason moves on to the next one: no Play
        // services, then too old, then no Firebase configuration, then no token, then no
        // notification permission, and finally null once all of these hold.
        assertEquals(Reply("ok", mapOf("jeton" to null, "sebep" to "play_services_yok")), app.call(push, "durum"))
        installPlayServices(1)
        assertEquals(Reply("ok", mapOf("jeton" to null, "sebep" to "play_services_guncellenmeli")), app.call(push, "durum"))
        installPlayServices(250_000_000)
        assertEquals(Reply("ok", mapOf("jeton" to null, "sebep" to "yapilandirma_yok")), app.call(push, "durum"))
        // While no token can be had, token answers ok with null rather than an error.
        assertEquals(Reply("ok", null), app.call(push, "token"))

        FirebaseMessaging.initialize(true)
        assertEquals(Reply("ok", mapOf("jeton" to null, "sebep" to "jeton_alinamadi")), app.call(push, "durum"))
        assertEquals(Reply("ok", null), app.call(push, "token"))
        FirebaseMessaging.getInstance().setToken("tok-1")
        assertEquals(Reply("ok", mapOf("jeton" to "tok-1", "sebep" to "bildirim_izni_yok")), app.call(push, "durum"))
        assertEquals(Reply("ok", "tok-1"), app.call(push, "token"))
        // The grant is set on the application, and that is enough for durum to drop
        // bildirim_izni_yok.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(Reply("ok", mapOf("jeton" to "tok-1", "sebep" to null)), app.call(push, "durum"))
    }

    @Test
    fun notificationPermissionIsRequestedWithItsOwnCode() {
        var reply: Reply? = null
        // requestPermission waits on a dialog, just as iste does, but under its own request code.
        app.send("ai.yoklama/push", "requestPermission") { reply = it }
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(4021, request.requestCode)
        assertNull(reply)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.answerPermissions()
        assertEquals(Reply("ok", true), reply)
        // Once the permission is granted, requestPermission answers true at once without opening a
        // dialog.
        assertEquals(Reply("ok", true), app.call("ai.yoklama/push", "requestPermission"))
    }

    @Test
    fun deviceCheckMeasuresTheDevice() {
        val context = app.activity.applicationContext
        // A secure keyguard makes device_auth_available true with reason ok. The BLE feature and
        // the scan grant set ble_supported and ble_permission.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val reply = app.call("ai.yoklama.device_check/method", "measure")!!
        val info = reply.value as Map<*, *>
        assertEquals("android", info["platform"])
        // 35 is the SDK level these tests run at.
        assertEquals(35, info["android_sdk"])
        assertEquals(true, info["device_auth_available"])
        assertEquals("ok", info["device_auth_reason"])
        assertEquals(true, info["ble_supported"])
        assertEquals(true, info["ble_permission"])
        // No camera is registered yet, so the camera values are null, yet camera_fps and
        // integrity_passed are still present as keys.
        assertEquals(null, info["camera_megapixels"])
        assert(info.containsKey("camera_fps") && info.containsKey("integrity_passed"))
        // the front camera the face engine plays: 1280x720 frames, fixed focus, 15 fps
        app.frontCamera(listOf("examples/face/open.png"))
        val camera = app.call("ai.yoklama.device_check/method", "measure")!!.value as Map<*, *>
        // 1280 by 720 is 921,600 pixels, reported as 0.9216 megapixels. Fixed focus gives false
        // for autofocus.
        assertEquals(listOf(0.9216, false, 15), listOf(camera["camera_megapixels"], camera["camera_autofocus"], camera["camera_fps"]))
        // Memory and storage depend on the host, so only their range is checked.
        assert((info["total_memory_mb"] as Int) >= 0 && (info["free_storage_mb"] as Int) >= 0)
        assertEquals(Reply("notImplemented"), app.call("ai.yoklama.device_check/method", "other"))
    }

    @Test
    fun aSecondReplyThrowsAndDestroyDetachesThePlugins() {
        // The lambda given here replies twice to one call, and the channel must throw
        // IllegalStateException on the second reply.
        MethodChannel(app.messenger, "twice").b { _, result -> result.success(1); result.success(2) }
        assertThrows(IllegalStateException::class.java) { app.call("twice", "x") }
        // After destroy the plugins are detached, so even measure gets notImplemented.
        app.controller.pause().stop().destroy()
        assertEquals(Reply("notImplemented"), app.call("ai.yoklama.device_check/method", "measure"))
    }
}
