/*
 * Wraps an uncaught throwable as its cause, with its thread and fatal flag.
 */
package unnamed

class UncaughtExceptionWrapper(e: Throwable, val thread: Thread, val fatal: Boolean) : Throwable(e) {
    val source = "onuncaughtexception"
}
