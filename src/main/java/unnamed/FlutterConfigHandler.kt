/*
 * Applies settings that come from the Flutter side to the PostHog config. Kind 0 reads a session
 * replay options map, and any other kind turns surveys on or off. Map values of the wrong type are
 * ignored or fall back to defaults. Replay screenshot work is posted to the plugin's main-thread
 * handler. The surveys branch reuses or creates a delegate, connects it to the plugin channel and
 * registers it with the survey manager.
 */
package unnamed

private class FlutterConfigHandler(
    private val kind: Int,
    private val config: PostHogConfigImpl,
    private val plugin: FlutterBridgePlugin,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? =
        when (kind) {
            0 -> {
                // This is an unchecked cast, so a non-map argument throws ClassCastException.
                val map = arg as Map<String, Any?>
                // A missing or non-Boolean captureTouches value defaults to true.
                config.sessionReplayConfig.captureTouches = (map["captureTouches"] as? Boolean) ?: true
                FlutterBridgePlugin.applyOption(map, "sampleRate", SampleRateAction(config, 1))
                (map["throttleDelayMs"] as? Number)?.let { config.sessionReplayConfig.throttleDelayMs = it.toLong() }
                config.sessionReplayConfig.verifyScreenshotMaskAlignment =
                    (map["verifyScreenshotMaskAlignment"] as? Boolean) ?: false
                (map["screenshotScale"] as? Number)?.let {
                    // non-finite scales are dropped
                    config.sessionReplayConfig.screenshotScale =
                        it.toFloat().takeIf { scale -> scale.isFinite() }?.coerceAtLeast(0.1f)
                }
                (map["screenshotCompressionQuality"] as? Number)?.let {
                    // toInt truncates before clamping, so 80.9 becomes 80, 150 becomes 100 and -5
                    // becomes 0.
                    config.sessionReplayConfig.screenshotCompressionQuality = it.toInt().coerceIn(0, 100)
                }
                // Any value other than the exact string rgb565, including null, selects ARGB_8888.
                config.sessionReplayConfig.screenshotColorMode =
                    if (map["screenshotColorMode"] == "rgb565") ColorMode.RGB_565 else ColorMode.ARGB_8888
                // Native capture and the masking options are read only while replay is enabled.
                if (config.sessionReplay) {
                    val captureNative = (map["captureNativeScreens"] as? Boolean) ?: false
                    (map["maskAllTexts"] as? Boolean)?.let { config.sessionReplayConfig.maskAllTexts = it }
                    (map["maskAllImages"] as? Boolean)?.let { config.sessionReplayConfig.maskAllImages = it }
                    val handler = plugin.mainHandler
                    // The runnable gets kind 0 when native screens are captured, 1 when they are
                    // not, and 2 when replay is off.
                    if (captureNative) {
                        handler.post(ScreenshotRunnable(plugin, 0))
                    } else {
                        handler.post(ScreenshotRunnable(plugin, 1))
                    }
                } else {
                    plugin.mainHandler.post(ScreenshotRunnable(plugin, 2))
                }
                Unit
            }
            else -> {
                // A non-Boolean argument throws ClassCastException.
                val enabled = arg as Boolean
                config.surveys = enabled
                // Disabling only clears the flag, and an existing delegate stays on the plugin.
                if (enabled) {
                    val surveysDelegate =
                        plugin.surveys
                            ?: SurveysDelegate().apply { channel = plugin.channel }
                    // The channel is reassigned even when an existing delegate is reused.
                    surveysDelegate.channel = plugin.channel
                    // Initialization runs only once the delegate is ready and has no loader yet.
                    if (surveysDelegate.isReady && surveysDelegate.loader == null) {
                        surveysDelegate.initialize()
                    }
                    config.surveysConfig.surveysDelegate = surveysDelegate
                    plugin.surveys = surveysDelegate
                }
                Unit
            }
        }
}
