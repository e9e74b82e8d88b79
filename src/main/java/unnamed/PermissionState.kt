package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** The runtime-permission request waiting for its answer (request code 4025), and the grant rules. */
object PermissionState {
    @JvmField
    var pendingResult: io.flutter.plugin.common.a? = null

    @JvmField
    var pendingPermissions: List<*> = emptyList<String>()

    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        !requiresRuntimeRequest(permission) ||
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Permissions that did not exist before an API level are granted there without asking. */
    @JvmStatic
    fun requiresRuntimeRequest(permission: String): Boolean = when (permission) {
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_ADVERTISE -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        else -> true
    }
}

/** The notification-permission request waiting for its answer (request code 4021). */
object NotificationPermissionState {
    @JvmField
    var pendingResult: io.flutter.plugin.common.a? = null
}
