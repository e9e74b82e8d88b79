/*
 * A RuntimeException that carries a string code, its message and an optional map of details.
 */
package unnamed

class ErrorWithDetails(
    val code: String,
    override val message: String?,
    val details: HashMap<*, *>?
) : RuntimeException()
