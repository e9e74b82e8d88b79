/*
 * Finishes starting the front camera once the camera provider future is ready, running as a
 * Runnable. It checks that the startup session is still current, stores the provider on the
 * plugin, confirms a front camera exists, picks a target resolution and hands off to bindCamera.
 * Every early exit reports through completeStart with an error code, using the shared delivered
 * flag, start session and timer cells.
 */
package unnamed

import android.app.ActivityManager
import android.util.Size
import androidx.lifecycle.LifecycleOwner
import android.os.Trace
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.LongRef
import kotlin.jvm.internal.Ref.ObjectRef

class CameraStartTask(
    val cameraFuture: CameraProviderFuture, val plugin: FaceCameraPlugin, val delivered: BooleanRef, val startSession: LongRef,
    val lifecycleOwner: LifecycleOwner,
    val startupDeadline: ObjectRef<Runnable?>,
    val fallbackTimer: ObjectRef<Runnable?>,
    val methodResult: io.flutter.plugin.common.a,
) : Runnable {

    override fun run() {
        // If the session is no longer current, this reports camera_cancelled without reading the
        // provider at all.
        if (!FaceCameraPlugin.isStartCurrent(delivered, startSession, plugin, lifecycleOwner)) {
            FaceCameraPlugin.completeStart(delivered, plugin, startupDeadline, fallbackTimer, methodResult, "camera_cancelled", "Camera start cancelled")
            return
        }
        try {
            // get() blocks until the provider is ready; if it fails, the exception goes to the
            // catch below.
            val provider = cameraFuture.get()
            plugin.cameraProvider = provider
            val frontSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            // The selector rejects the known cameras with IllegalArgumentException when none matches.
            Trace.beginSection("CX:hasCamera")
            val hasFront =
                try {
                    frontSelector.select(provider.cameraX.cameraRepository.cameraSource.cameras())
                    true
                } catch (e: IllegalArgumentException) {
                    false
                } finally {
                    // The finally block ends the trace section even when select throws.
                    Trace.endSection()
                }
            if (!hasFront) {
                plugin.releaseCamera()
                FaceCameraPlugin.completeStart(delivered, plugin, startupDeadline, fallbackTimer, methodResult, "camera_unavailable", "Front camera unavailable")
                return
            }

            // If getSystemService returns null, am?.isLowRamDevice is null, which is not true, so
            // 1280x720 is chosen.
            val am = plugin.context.getSystemService(ActivityManager::class.java)
            val target =
                if (am?.isLowRamDevice == true) {
                    Size(960, 540)
                } else {
                    Size(1280, 720)
                }
            FaceCameraPlugin.bindCamera(target, plugin, startSession, provider, lifecycleOwner, fallbackTimer, delivered, startupDeadline, methodResult, frontFirst = true)
        } catch (e: Exception) {
            // The camera is released only while the session is still current; either way the error
            // is reported, and e.message may be null.
            if (FaceCameraPlugin.isStartCurrent(delivered, startSession, plugin, lifecycleOwner)) {
                plugin.releaseCamera()
            }
            FaceCameraPlugin.completeStart(delivered, plugin, startupDeadline, fallbackTimer, methodResult, "camera_unavailable", e.message)
        }
    }
}
