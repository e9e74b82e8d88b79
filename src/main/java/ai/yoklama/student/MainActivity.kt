/*
 * Sends the outcome of permission requests back to the Dart calls waiting on them, and connects
 * the permissions and push channels to handlers built on this activity. Request 4025 answers with
 * a map from each pending permission to whether it is granted now. Request 4021 answers with
 * whether notifications are granted. Any other request code goes to the parent activity.
 */
package ai.yoklama.student

import android.Manifest
import android.content.pm.PackageManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import unnamed.AuthActivity
import unnamed.NotificationPermissionState
import unnamed.PermissionChannelHandler
import unnamed.PermissionState

/** The app's only activity: hosts the Flutter engine, its plugins and the permission and push channels. */
class MainActivity : AuthActivity() {
    override fun configureFlutterEngine(engine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(engine)
        // Both channels use the same handler type, with the second argument set to 0 or 1.
        MethodChannel(engine.dartExecutor, "ai.yoklama/permissions").b(PermissionChannelHandler(this, 0))
        MethodChannel(engine.dartExecutor, "ai.yoklama/push").b(PermissionChannelHandler(this, 1))
    }

    // Answered from the current grant state: grantResults are empty when a request is interrupted.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            4025 -> {
                // If no call is waiting, the result is dropped.
                val pending = PermissionState.pendingResult ?: return
                val state = PermissionState.pendingPermissions.associateWith { PermissionState.isGranted(this, it as String) }
                // The pending call and its permission list are cleared before the answer is sent,
                // so a later request starts from empty state.
                PermissionState.pendingResult = null
                PermissionState.pendingPermissions = emptyList<String>()
                pending.c(state)
            }
            4021 -> {
                val pending = NotificationPermissionState.pendingResult ?: return
                NotificationPermissionState.pendingResult = null
                // This answers true only when the permission is PERMISSION_GRANTED. It reads the
                // permission directly, so an interrupted request with empty grantResults still
                // gets an answer.
                pending.c(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
