package unnamed

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Answers the push-status call with the token, or the reason there is none. */
class TokenStatusListener(
    val notificationsAllowed: Boolean,
    val result: io.flutter.plugin.common.a,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            result.c(mapOf("jeton" to task.result, "sebep" to if (notificationsAllowed) null else "bildirim_izni_yok"))
        } else {
            result.c(mapOf("jeton" to null, "sebep" to "jeton_alinamadi"))
        }
    }
}

/** Answers a call with a task's result, or null when the task failed. */
class ResultCompleteListener(val result: io.flutter.plugin.common.a, val kind: Int) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        when (kind) {
            2 -> result.c(if (task.isSuccessful) task.result else null)
        }
    }
}
