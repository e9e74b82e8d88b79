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
                val cfg = config
                val flutterPlugin = plugin
                // This is an unchecked cast, so a non-map argument throws ClassCastException.
                val map = arg as Map<String, Any?>
                // A missing or non-Boolean captureTouches value defaults to true.
                cfg.sessionReplayConfig.captureTouches = (map["captureTouches"] as? Boolean) ?: true
                FlutterBridgePlugin.applyOption(map, "sampleRate", SampleRateAction(cfg, 1))
                (map["throttleDelayMs"] as? Number)?.let { cfg.sessionReplayConfig.throttleDelayMs = it.toLong() }
                cfg.sessionReplayConfig.verifyScreenshotMaskAlignment =
                    (map["verifyScreenshotMaskAlignment"] as? Boolean) ?: false
                (map["screenshotScale"] as? Number)?.let {
                    // non-finite scales are dropped
                    cfg.sessionReplayConfig.screenshotScale =
                        it.toFloat().takeIf { scale -> scale.isFinite() }?.coerceAtLeast(0.1f)
                }
                (map["screenshotCompressionQuality"] as? Number)?.let {
                    // toInt truncates before clamping, so 80.9 becomes 80, 150 becomes 100 and -5
                    // becomes 0.
                    cfg.sessionReplayConfig.screenshotCompressionQuality = it.toInt().coerceIn(0, 100)
                }
                // Any value other than the exact string rgb565, including null, selects ARGB_8888.
                cfg.sessionReplayConfig.screenshotColorMode =
                    if (map["screenshotColorMode"] == "rgb565") ColorMode.RGB_565 else ColorMode.ARGB_8888
                // Native capture and the masking options are read only while replay is enabled.
                if (cfg.sessionReplay) {
                    val captureNative = (map["captureNativeScreens"] as? Boolean) ?: false
                    (map["maskAllTexts"] as? Boolean)?.let { cfg.sessionReplayConfig.maskAllTexts = it }
                    (map["maskAllImages"] as? Boolean)?.let { cfg.sessionReplayConfig.maskAllImages = it }
                    val handler = flutterPlugin.mainHandler
                    // The runnable gets kind 0 when native screens are captured, 1 when they are
                    // not, and 2 when replay is off.
                    if (captureNative) {
                        handler.post(ScreenshotRunnable(flutterPlugin, 0))
                    } else {
                        handler.post(ScreenshotRunnable(flutterPlugin, 1))
                    }
                } else {
                    flutterPlugin.mainHandler.post(ScreenshotRunnable(flutterPlugin, 2))
                }
                Unit
            }
            else -> {
                val cfg = config
                val flutterPlugin = plugin
                // A non-Boolean argument throws ClassCastException.
                val enabled = arg as Boolean
                cfg.surveys = enabled
                // Disabling only clears the flag, and an existing delegate stays on the plugin.
                if (enabled) {
                    val surveysDelegate =
                        flutterPlugin.surveys
                            ?: SurveysDelegate().apply { channel = flutterPlugin.channel }
                    // The channel is reassigned even when an existing delegate is reused.
                    surveysDelegate.channel = flutterPlugin.channel
                    // Initialization runs only once the delegate is ready and has no loader yet.
                    if (surveysDelegate.isReady && surveysDelegate.loader == null) {
                        surveysDelegate.initialize()
                    }
                    cfg.surveysConfig.surveysDelegate = surveysDelegate
                    flutterPlugin.surveys = surveysDelegate
                }
                Unit
            }
        }
}
