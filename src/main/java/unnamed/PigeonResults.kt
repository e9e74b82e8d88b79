/*
 * Boxed kotlin.Result values for the Java channel code, which cannot name Result's mangled
 * box-impl/constructor-impl members. Returning Any boxes the Result.
 */
package unnamed

object PigeonResults {
    @JvmStatic
    fun success(value: Any?): Any = Result.success(value)

    @JvmStatic
    fun failure(error: Throwable): Any = Result.failure<Any?>(error)
}
