/*
 * One Runnable type serves many unrelated callbacks. The int mode picks a branch of run, and the
 * four untyped fields carry that branch's arguments, which are cast back when it runs. The
 * branches forward camera capture callbacks, run bridge requests and complete their callbacks, and
 * start a method-call operation and reply on a handler. Others stream logcat lines into replay
 * events, visit views, release a preview surface, and handle envelope, profile and window draw
 * hooks. Creator and mode must agree: a wrong argument type only fails as a ClassCastException
 * when run is called.
 */
package unnamed

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.view.Surface
import android.view.View
import android.view.Window
import com.posthog.internal.replay.RRPluginEvent
import com.posthog.internal.replay.capture
import io.flutter.plugin.common.MethodCall
import io.sentry.IScopes
import io.sentry.ProfileChunk
import io.sentry.SentryOptions
import io.sentry.android.core.EnvelopeFileObserverIntegration
import kotlin.jvm.internal.Ref
import java.util.Collections
import java.util.concurrent.Executor

/**
 * A single Runnable type with multiple execution modes.
 */
class DispatchTask : Runnable {
    // mode picks the branch of run(); the other four values are its arguments
    val mode: Int
    /**
     * Every branch casts target first, so it must hold the receiver type that matches mode.
     */
    val target: Any?
    val first: Any?
    val second: Any?
    val third: Any?

    /**
     * Constructor taking the mode and its four arguments.
     */
    constructor(mode: Int, target: Any?, first: Any?, second: Any?, third: Any?) {
        this.mode = mode
        this.target = target
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Constructor for request dispatch (mode 2).
     * Field `second` is initialized to an empty Map, field `third` holds the callback.
     */
    constructor(target: PrimaryRequestBridge, first: BridgeRequest, third: ResultCompleter) {
        this.mode = 2
        this.target = target
        this.first = first
        this.second = Collections.EMPTY_MAP
        this.third = third
    }

    /**
     * Constructor for request dispatch (mode 3).
     * Field `second` is initialized to an empty Map, field `third` holds the callback.
     */
    constructor(target: SecondaryRequestBridge, first: BridgeRequest, third: ResultCompleter) {
        this.mode = 3
        this.target = target
        this.first = first
        this.second = Collections.EMPTY_MAP
        this.third = third
    }

    /**
     * Each branch performs all its casts before doing any work, so a mismatched argument throws
     * before any side effect of that branch.
     */
    override fun run() {
        when (mode) {
            0 -> {
                // onCaptureCompleted dispatch
                val delegate = target as ForwardingCaptureCallback
                // The call goes to the callback held by the forwarding wrapper, with session,
                // request and result in the order the constructor received them.
                delegate.callback.onCaptureCompleted(
                    first as CameraCaptureSession,
                    second as CaptureRequest,
                    third as TotalCaptureResult
                )
            }

            1 -> {
                // onCaptureFailed dispatch
                val delegate = target as ForwardingCaptureCallback
                delegate.callback.onCaptureFailed(
                    first as CameraCaptureSession,
                    second as CaptureRequest,
                    third as CaptureFailure
                )
            }

            2 -> {
                // Bridge message processing
                val bridge = target as PrimaryRequestBridge
                val request = first as BridgeRequest
                val cb = third as ResultCompleter

                // The completer gets null on success and the exception on a RuntimeException; any
                // other Throwable escapes run and leaves the completer unset.
                try {
                    bridge.handler.handle(request)
                    cb.set(null)
                } catch (e: RuntimeException) {
                    cb.setException(e)
                }
            }

            3 -> {
                // Bridge message processing
                val bridge = target as SecondaryRequestBridge
                val request = first as BridgeRequest
                val cb = third as ResultCompleter

                // Same completion rule as mode 2: null on success, setException on a
                // RuntimeException, and other Throwables propagate.
                try {
                    bridge.handler.handle(request)
                    cb.set(null)
                } catch (e: RuntimeException) {
                    cb.setException(e)
                }
            }

            4 -> {
                val plugin = target as FaceCameraPlugin
                val handler = plugin.mainHandler // Handler
                val args = first as List<*>
                val call = second as MethodCall
                val result = third as io.flutter.plugin.common.a
                try {
                    // The started runner is stored on the plugin together with a frame analyzer
                    // built on it before the reply is posted, so those fields are set by the time
                    // the reply runs.
                    val runner = plugin.operationRunner.start(args, TaskInvoker(6, plugin, call)) as FaceModelRunner
                    plugin.modelRunner = runner

                    plugin.frameAnalyzer = FaceFrameAnalyzer(runner)
                    // The reply and the error report are both posted to the plugin's main handler,
                    // so the result is answered on that handler's thread and never from this one.
                    handler.post(ResultReplyTask(result, 0))
                } catch (e: Throwable) {
                    // Any Throwable while starting, including a failed cast of the returned
                    // operation, becomes an error reply instead of escaping run.
                    handler.post(
                        ResultErrorTask(e, result)
                    )
                }
            }

            5 -> {
                val forwarder = target as ResultForwarder
                // The payload in third is passed first, followed by the two strings from first and
                // second.
                forwarder.delegate.b(third, first as String, second as String)
            }

            6 -> {
                (target as CallbackRegistry).register(
                    first as RegisteredCallback,
                    second as Executor,
                    third as ParsedRecord
                )
            }

            7 -> {
                val command = target as List<String>
                val readerData = first as LogcatCapture
                val parser = second as LogcatParser
                val session = third as com.posthog.PostHogInterface

                // The process stays null if exec throws, so the finally block only destroys a
                // process that was actually started.
                var process: Process? = null
                try {
                    process = Runtime.getRuntime().exec(command.toTypedArray())
                    process.inputStream.bufferedReader().use { reader ->
                        readerData.running = true
                        while (true) {
                            var line: String? = null
                            try {
                                line = reader.readLine()
                                // Lines are read and discarded while session replay is inactive,
                                // which keeps the pipe drained.
                                val isTracking = readerData.replayHost?.isSessionReplayActive() == true
                                // Empty lines and lines that contain "PostHog" or "StrictMode" are
                                // skipped before parsing.
                                if (isTracking && line != null && line.isNotEmpty() &&
                                    !line.contains("PostHog") && !line.contains("StrictMode")
                                ) {
                                    val logData = parser.parse(line)
                                    if (logData != null) {
                                        // A missing timestamp falls back to the configured date
                                        // provider's current time in milliseconds.
                                        val time = logData.timestamp?.time?.time
                                            ?: readerData.config.dateProvider.currentTimeMillis()
                                        // The payload carries the level as a string and one "tag:
                                        // message" entry with both parts trimmed; a tag of " Net "
                                        // and a message of "ok " give "Net: ok", and a missing
                                        // part becomes empty.
                                        val payload = mapOf(
                                            "level" to logData.level.toString(),
                                            "payload" to listOf(
                                                "${logData.tag?.trim() ?: ""}: ${logData.message?.trim() ?: ""}"
                                            )
                                        )
                                        val event = RRPluginEvent(
                                            "rrweb/console@1",
                                            payload,
                                            time
                                        )
                                        // Each accepted line is sent on its own as a one-element
                                        // list to the session host.
                                        listOf(event).capture(session)
                                    }
                                }
                            } catch (e: Throwable) {
                                // a line that fails to parse is skipped and reading goes on
                            }
                            // A null line means end of stream or a failed read; because this check
                            // runs after the inner catch, a line that failed to parse still lets the
                            // loop continue.
                            if (line == null || !readerData.running) break
                        }
                    }
                } catch (e: Throwable) {
                    // the capture ends quietly on failure
                } finally {
                    // The logcat process is destroyed on every exit path: end of stream, cleared
                    // flag or an outer failure.
                    process?.destroy()
                }
            }

            8 -> {
                // This hands the view, visitor, result list and shared boolean ref to the static
                // visit method, so results arrive through the list and the ref.
                ViewVisitor.visit(
                    target as View,
                    first as ViewVisitor,
                    second as ArrayList<*>,
                    third as Ref.BooleanRef
                )
            }

            9 -> {
                // Surface release
                val provider = target as TextureViewSurfaceHost
                val surface = first as Surface
                val request = second as SurfaceRequestRef
                val completer = third as SurfaceCompleter

                CameraLog.debug("TextureViewImpl", "Safe to release surface.")

                // The pending task is finished and cleared before the surface is released.
                val pending = provider.pendingTask
                if (pending != null) {
                    pending.finish()
                    provider.pendingTask = null
                }
                surface.release()

                // The request and completer are cleared only if they are still the instances
                // captured for this release, so newer ones set in the meantime are kept.
                if (provider.surfaceRequest == request) {
                    provider.surfaceRequest = null
                }
                if (provider.surfaceCompleter == completer) {
                    provider.surfaceCompleter = null
                }
            }

            10 -> {
                // Envelope file observer callback
                val observer = target as EnvelopeFileObserverIntegration
                val scopes = first as IScopes
                val options = second as SentryOptions
                val path = third as String

                val lock = observer.d
                lock.acquire()
                lock.use {
                    if (!observer.c) {
                        // The check and the call both run inside the use block, so the lock is
                        // released afterwards even if the call throws.
                        observer.g(scopes, options, path)
                    }
                }
            }

            11 -> {
                val recorder = target as io.sentry.android.core.p1
                val scopes = first as IScopes
                val profileInfo = second as ProfileChunk.Builder
                val options = third as SentryOptions

                if (!recorder.s.get()) {
                    // The chunk is built from the profile info's fields plus options and handed to
                    // captureProfileChunk on the given scopes only while the recorder's flag reads
                    // false.
                    val chunk = profileInfo.build(options)
                    scopes.captureProfileChunk(chunk)
                }
            }

            else -> {
                // Window decor view draw listener
                val window = target as Window
                val originalCallback = first as Window.Callback
                val wrapCallback = second as Runnable
                val tracker = third as io.sentry.android.core.r0

                // peekDecorView does not create the decor view, so when none exists yet, neither
                // the callback nor the listener is touched.
                val decorView = window.peekDecorView()
                if (decorView != null) {
                    // The window's original callback is restored before the draw listener wrapping
                    // the runnable is attached to the decor view.
                    window.callback = originalCallback

                    val listener = io.sentry.android.core.internal.util.k(
                        decorView,
                        wrapCallback
                    )

                    decorView.viewTreeObserver.addOnDrawListener(listener)

                }
            }
        }
    }
}
