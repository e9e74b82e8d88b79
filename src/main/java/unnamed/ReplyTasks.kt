/*
 * The PDF preview's replies, posted to the main looper once the page is rendered or has failed.
 */
package unnamed

import io.flutter.plugin.common.a

/** Kind 0: answers [result] with [value]. */
class SuccessReplyTask(val kind: Int, val result: a, val value: Any?) : Runnable {
    override fun run() {
        result.c(value)
    }
}

/** Kind 1: the page could not be rendered; kind 2: memory ran out. */
class ErrorReplyTask(val result: a, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) result.b(null, "pdf_preview_memory", "PDF önizlemesi için bellek yetmedi.")
        else result.b(null, "pdf_preview_failed", "PDF önizlemesi oluşturulamadı.")
    }
}
