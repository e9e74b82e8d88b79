// Stand-in for CameraX's device quirk: the device supports a video quality that it does not list.
package androidx.camera.video.internal.compat.quirk

class ExtraSupportedQualityQuirk
