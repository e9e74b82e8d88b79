// Stand-in for CameraX's quirk of devices whose media server crashes when a codec is stopped after its
// input surface is removed.
package androidx.camera.video.internal.compat.quirk;

public class StopCodecAfterSurfaceRemovalCrashMediaServerQuirk {
}
