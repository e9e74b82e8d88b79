/*
 * Packs many unrelated deferred actions into one callable object whose kind picks the branch and
 * whose two untyped slots are cast to that branch's inputs. Each branch returns its own value:
 * Unit for fire-and-forget steps, a Boolean, a list, a runner, a track id, a resolution map, or
 * null on a handled failure. The casts are not checked against kind, so a caller must pair kind
 * with the exact argument types that branch expects, or a ClassCastException is thrown when
 * invoked.
 */
package unnamed

import ai.onnxruntime.OrtSession
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.util.Size
import android.view.View
import io.flutter.plugin.common.MethodCall
import java.util.Collections

/**
 * Runs one of several deferred actions, selected by [kind], on [first] and [second].
 */
class TaskInvoker(val kind: Int, val first: Any?, val second: Any?) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val action = first as PendingAction
                val payload = second as ActionPayload
                action.invoke(payload)
                Unit
            }
            // Returns the Boolean from readCharacteristic, which only reports whether the read was
            // started.
            1 -> (first as BluetoothGatt).readCharacteristic(second as BluetoothGattCharacteristic)
            2 -> {
                val manager = first as CameraManager
                val availabilityCallback = second as CameraAvailabilityCallback
                manager.unregisterAvailabilityCallback(availabilityCallback)
                Unit
            }
            3 -> {
                val handler = first as CameraHandler
                val cb = second as CameraAvailabilityCallback
                handler.manager.unregisterAvailabilityCallback(cb)
                Unit
            }
            4 -> {
                val manager = first as CameraManager
                val callback = second as CameraAvailabilityCallback
                manager.unregisterAvailabilityCallback(callback)
                Unit
            }
            5 -> {
                val plugin = first as FaceCameraPlugin
                val landmarks = second as FloatArray
                val processor = plugin.imageProcessor
                val runner = plugin.modelRunner
                var embedding: FloatArray? = null
                if (runner != null) {
                    val size = runner.embeddingInputSize
                    // Embeddings are only computed for a 112-pixel input edge; any other
                    // configured size logs a warning and returns null before a frame is taken.
                    if (size != 112) {
                        FaceLog.warn("gomme giris kenari " + size + "; hizalama referansi 112x112 icin tanimli ve birlikte degistirilmeli")
                        return null
                    }
                    val frame = processor.latestBitmap()
                    if (frame != null) {
                        val aligned = try {
                            FaceImageProcessor.alignFace(frame, landmarks)
                        } finally {
                            // The latest bitmap is recycled as soon as alignment finishes or
                            // fails, so only the aligned copy lives on.
                            frame.recycle()
                        }
                        try {
                            val brightness = FaceImageProcessor.meanBrightness(aligned)
                            val contrast = FaceImageProcessor.contrast(aligned, 0, 0, size, size)
                            // Frames that are too dark, too bright or too flat give no embedding.
                            val unusable = brightness < 25.0 || brightness > 240.0 || contrast < 30.0
                            // For example a mean brightness of 20 or 245, or a contrast of 29,
                            // makes the frame unusable and leaves the embedding null.
                            if (!unusable) {
                                val pixelCount = size * size
                                val pixels = IntArray(pixelCount)
                                aligned.getPixels(pixels, 0, size, 0, 0, size, size)
                                // Planar layout: all red values, then green, then blue.
                                val planes = FloatArray(pixelCount * 3)
                                for (index in 0 until pixelCount) {
                                    val pixel = pixels[index]
                                    // Splits each ARGB pixel into channels and drops alpha:
                                    // 0xFF102030 gives 16 at index, 32 at pixelCount + index and
                                    // 48 at 2 * pixelCount + index; for a 112 edge pixelCount is
                                    // 12544 and planes holds 37632 floats.
                                    planes[index] = ((pixel ushr 16) and 0xff).toFloat()
                                    planes[pixelCount + index] = ((pixel ushr 8) and 0xff).toFloat()
                                    planes[pixelCount * 2 + index] = (pixel and 0xff).toFloat()
                                }
                                embedding = runner.embed(planes, size)
                            }
                        } finally {
                            aligned.recycle()
                        }
                    }
                }
                // Null when there is no runner, no latest frame or an unusable frame; otherwise
                // the embedding copied into a List.
                embedding?.toList()
            }
            6 -> {
                val plugin = first as FaceCameraPlugin
                val call = second as MethodCall
                val runner = FaceModelRunner(plugin.context)
                // Detector and embedding paths are required and throw if absent; liveness is
                // optional and leaves livenessSession null; the sizes default to 128, 640 and 112.
                val detectorPath = call.argument<String>("detector")!!
                val livenessPath = call.argument<String>("liveness")
                val embeddingPath = call.argument<String>("embedding")!!
                val embeddingSize = call.argument<Int>("embedding_size") ?: 128
                val detectorInputSize = call.argument<Int>("detector_input_size") ?: 640
                val embeddingInputSize = call.argument<Int>("embedding_input_size") ?: 112
                runner.embeddingSize = embeddingSize
                runner.detectorInputSize = detectorInputSize
                runner.embeddingInputSize = embeddingInputSize
                try {
                    // The same options, limited to two intra-op threads, build every session and
                    // are closed by use once all are created.
                    OrtSession.SessionOptions().use { options ->
                        options.setIntraOpNumThreads(2)
                        runner.detectorSession = runner.createSession(detectorPath, options)
                        runner.livenessSession = if (livenessPath == null) null else runner.createSession(livenessPath, options)
                        runner.embeddingSession = runner.createSession(embeddingPath, options)
                    }
                } catch (e: Throwable) {
                    // Any failure closes the runner before rethrowing, so no partly built runner
                    // is returned.
                    runner.close()
                    throw e
                }
                runner
            }
            7 -> {
                val trackAdder = first as MediaTrackAdder
                val format = second as MediaFormat
                val holder = trackAdder.muxerHolder as MuxerHolder
                val writer = holder.writer as Mp4Writer
                // Adding a track to a released muxer fails this state check.
                Checks.checkState(!holder.released)
                try {
                    // -Float.MAX_VALUE marks a missing capture-rate key, so metadata is written
                    // only when the format carries one.
                    val captureRate = MediaFormats.getFloat(format, "capture-rate", -Float.MAX_VALUE)
                    if (captureRate != -Float.MAX_VALUE) {
                        val bits = captureRate.toBits()
                        // Stores the float's IEEE bits big-endian: 30.0f has bits 0x41F00000 and
                        // becomes bytes 0x41, 0xF0, 0x00, 0x00.
                        val bytes = byteArrayOf((bits shr 24).toByte(), (bits shr 16).toByte(), (bits shr 8).toByte(), bits.toByte())
                        writer.addMetadata(MetadataEntry("com.android.capture.fps", bytes, 23))
                    }
                    val trackFormat = MediaFormats.toTrackFormat(format)
                    val registry = writer.trackRegistry
                    // Ids are handed out in sequence by reading then bumping nextTrackId, so each
                    // added track gets the previous one's id plus one.
                    val id = writer.nextTrackId
                    writer.nextTrackId = id + 1
                    val track = TrackInfo(id, trackFormat)
                    val sortedTracks = registry.sortedTracks
                    sortedTracks.add(track)
                    // The track joins both the registry's sorted list, re-sorted after each add,
                    // and the writer's plain list in insertion order.
                    Collections.sort(sortedTracks, TrackOrder(1))
                    writer.tracks.add(track)
                    id
                } catch (e: MuxerWriteException) {
                    ErrorReports.report(e)
                    // A write failure is reported and yields null instead of a track id.
                    return null
                }
            }
            8 -> {
                val provider = first as VideoCapabilityProvider
                val request = second as CameraInfoRequest
                val cameraId = request.cameraId
                val spec = request.spec
                val profile = provider.findProfile(cameraId)
                val result: QualityResolutionMap
                // An empty map results when the camera has no profile, the spec asks for no
                // ranges, none of the requested ranges has entries for this camera, or no quality
                // matches.
                if (profile == null) {
                    result = QualityResolutionMap()
                } else {
                    val requestedRanges = spec.supportedRanges()
                    if (requestedRanges.isEmpty()) {
                        result = QualityResolutionMap()
                    } else {
                        // Ranges that have any entry for this camera.
                        val supportedRanges = LinkedHashSet<DynamicRangeKey>()
                        for ((key, table) in DynamicRangeSupport.supportByRange) {
                            val matches = ArrayList<Any?>()
                            for (byCamera in table.byFormat.values) {
                                val forCamera = byCamera[cameraId]
                                if (forCamera != null) {
                                    matches.addAll(forCamera)
                                }
                            }
                            if (matches.isNotEmpty()) {
                                supportedRanges.add(key)
                            }
                        }
                        // Keeps the requested order: requested {A, B} against supported {B, C}
                        // leaves {B}.
                        val commonRanges = requestedRanges intersect supportedRanges
                        if (commonRanges.isEmpty()) {
                            result = QualityResolutionMap()
                        } else {
                            val outputSizes = spec.outputSizes(ImageFormat.PRIVATE).toHashSet()
                            val qualities = ArrayList(VideoQuality.ALL).filterIsInstance<VideoQuality>()
                            val matched = ArrayList<Pair<VideoQuality, Size>>()
                            for (quality in qualities) {
                                // Takes the first of the quality's sizes, in its own order, that
                                // the spec can output and the profile accepts; a quality with none
                                // is skipped.
                                val size = quality.sizes.firstOrNull {
                                    outputSizes.contains(it) && profile.supportsSize(it.width, it.height)
                                }
                                if (size != null) {
                                    matched.add(quality to size)
                                }
                            }
                            val byQuality = matched.toMap()
                            result = if (byQuality.isEmpty()) QualityResolutionMap() else QualityResolutionMap(byQuality, commonRanges)
                        }
                    }
                }
                result
            }
            9 -> {
                val config = first as PostHogConfigImpl
                val client = second as AnalyticsClient
                // The config is verified first; only the listener call is guarded, and its failure
                // is logged instead of thrown.
                ConfigChecks.verify(config)
                try {
                    client.sessionReplayHandler?.onSessionIdChanged()
                } catch (e: Throwable) {
                    config.logger.log("onSessionIdChanged listener failed: " + e + '.')
                }
                Unit
            }
            10 -> PlatformInfo.create(first as Context, second as PostHogConfigImpl)
            11 -> {
                val integration = first as SessionReplayIntegration
                val decorView = second as View
                val masker = integration.masker
                var detected: Any? = null
                try {
                    // Clears the masker's stack, depth and found flag so a previous traversal
                    // leaves no state behind.
                    masker.stack.fill(0)
                    masker.depth = 0
                    masker.found = false
                    detected = integration.processView(decorView, masker)
                } catch (e: Throwable) {
                    integration.config.logger.log("Session Replay Compose view detection failed: " + e + '.')
                }
                // Null when processView throws, after the failure is logged.
                detected
            }
            12 -> {
                val screenChangeCheck = first as () -> Any?
                val integration = second as SessionReplayIntegration
                val screenChanged = screenChangeCheck.invoke() as Boolean
                val keep = !screenChanged
                if (screenChanged) {
                    integration.config.logger.log("Session Replay screenshot discarded due to screen changes.")
                }
                // True keeps the screenshot; a detected screen change returns false and logs the
                // discard.
                keep
            }
            13 -> {
                val plugin = first as FlutterBridgePlugin
                // Passes null as the result callback, so any reply to this channel call is not
                // observed.
                plugin.channel.invokeMethod("onFeatureFlagsCallback", second, null)
                Unit
            }
            14 -> {
                val result = first as io.flutter.plugin.common.a
                val e = second as Throwable
                result.b(null, "PosthogFlutterException", e.localizedMessage)
                Unit
            }
            else -> {
                val listener = first as TrafficStatsListener
                val records = second as List<*>
                // Returns whatever mergeSortedTraffic yields for the listener's history and the
                // new records.
                TrafficMerger.mergeSortedTraffic(listener.recordHistory, records)
            }
        }
    }
}
