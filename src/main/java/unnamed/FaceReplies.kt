/*
 * Small pieces of the face engine that answer on the main thread: the success and error replies of
 * work done on the executor, the main-thread executor of the camera start, and the engine's log.
 */
package unnamed

import android.os.Handler
import android.util.Log
import java.util.concurrent.Executor

/** Answers the call with success and no value. */
class ResultReplyTask(val result: io.flutter.plugin.common.a, val kind: Int) : Runnable {
    override fun run() = result.c(null)
}

/** Answers the call with a failure from the executor: model_file_missing with the file name, else face_engine_error. */
class ResultErrorTask(val error: Throwable, val result: io.flutter.plugin.common.a) : Runnable {
    override fun run() {
        if (error is ModelFileMissingException) {
            result.b(null, "model_file_missing", error.fileName)
        } else {
            result.b(null, "face_engine_error", error.message)
        }
    }
}

/** Runs each task on [handler]'s thread. */
class MainThreadExecutor(val handler: Handler, val kind: Int) : Executor {
    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

object FaceLog {
    @JvmStatic
    fun warn(message: String) {
        Log.w("FaceEngine", message)
    }
}
