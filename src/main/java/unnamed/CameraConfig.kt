/*
 * An immutable camera graph configuration with value-based equality. It holds the constructor's
 * streams, session settings and listeners together with fixed defaults: a preview template, empty
 * required parameters and a fresh metadata mapping. equals, hashCode and toString cover the same
 * fields in the same order, while the mutable extension is left out of all three.
 */
package unnamed

import android.hardware.camera2.CameraDevice

class CameraConfig(
    val camera: String,
    val streams: List<*>,
    val exclusiveStreamGroups: List<*>,
    val input: ArrayList<*>?,
    val postviewStream: OutputStreamConfig?,
    val sessionTemplate: Int,
    val sessionParameters: LinkedHashMap<*, *>,
    val sessionMode: Int,
    val defaultParameters: Map<*, *>,
    val defaultListeners: List<*>,
    val graphStateListeners: List<*>,
    val flags: GraphFlags
) {
    /**
     * The extension is the only mutable field, and it is not part of equals, hashCode or toString,
     * so setting it never changes equality or the hash.
     */
    var extension: ConfigExtension? = null
    /**
     * It is always TEMPLATE_PREVIEW, so comparing it in equals never tells two configs apart.
     */
    val defaultTemplate: Int = CameraDevice.TEMPLATE_PREVIEW
    val requiredParameters: Map<*, *> = emptyMap<Any?, Any?>()
    /**
     * Each config gets its own mapping instance, so equality depends on MetadataMapping's own
     * equals.
     */
    val metadataTransform: MetadataMapping = MetadataMapping()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CameraConfig) return false
        // Every constructor field and the three fixed defaults must match; the flags are compared
        // last.
        return camera == other.camera &&
            streams == other.streams &&
            exclusiveStreamGroups == other.exclusiveStreamGroups &&
            input == other.input &&
            postviewStream == other.postviewStream &&
            sessionTemplate == other.sessionTemplate &&
            sessionParameters == other.sessionParameters &&
            sessionMode == other.sessionMode &&
            defaultTemplate == other.defaultTemplate &&
            defaultParameters == other.defaultParameters &&
            defaultListeners == other.defaultListeners &&
            graphStateListeners == other.graphStateListeners &&
            requiredParameters == other.requiredParameters &&
            metadataTransform == other.metadataTransform &&
            flags == other.flags
    }

    override fun hashCode(): Int {
        // Each step adds a field's hash to the running total and then multiplies by 31; a null
        // input or postview stream adds 0.
        var result = camera.hashCode() * 31
        result = (streams.hashCode() + result) * 31
        result = (exclusiveStreamGroups.hashCode() + result) * 31
        result = (result + (input?.hashCode() ?: 0)) * 31
        result = (result + (postviewStream?.hashCode() ?: 0)) * 31
        // The int fields are folded in through HashHelper.mix instead of the inline
        // add-and-multiply used for object fields.
        result = HashHelper.mix(sessionTemplate, result, 31)
        result = (sessionParameters.hashCode() + result) * 31
        result = HashHelper.mix(sessionMode, result, 31)
        result = HashHelper.mix(defaultTemplate, result, 31)
        result = (defaultParameters.hashCode() + result) * 31
        result = (defaultListeners.hashCode() + result) * 31
        result = (graphStateListeners.hashCode() + result) * 31
        // 29791 = 31^3: the always-null backend fields add only the multiplier
        result = (requiredParameters.hashCode() + result) * 29791
        result = (metadataTransform.hashCode() + result) * 31
        return (flags.hashCode() + result) * 31
    }

    override fun toString(): String {
        // Camera id, templates and session mode are printed through their formatters, not as raw
        // values, and the fixed backend and color space fields always print as null.
        return "Config(camera=" + CameraId(camera).toString() + ", streams=" + streams +
            ", exclusiveStreamGroups=" + exclusiveStreamGroups + ", input=" + input +
            ", postviewStream=" + postviewStream + ", sessionTemplate=" + TemplateFormat.describe(sessionTemplate) +
            ", sessionParameters=" + sessionParameters + ", sessionMode=" + SessionModeFormat.describe(sessionMode) +
            ", defaultTemplate=" + TemplateFormat.describe(defaultTemplate) + ", defaultParameters=" + defaultParameters +
            ", defaultListeners=" + defaultListeners + ", graphStateListeners=" + graphStateListeners +
            ", requiredParameters=" + requiredParameters +
            ", cameraBackendId=null, customCameraBackend=null, metadataTransform=" + metadataTransform +
            ", flags=" + flags + ", sessionColorSpace=null)"
    }
}
