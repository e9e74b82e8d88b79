/*
 * String wrapper whose equality, hash and text all come from its value.
 */
package unnamed

class TokenValue(val value: String) {
    override fun equals(other: Any?): Boolean = other is TokenValue && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = value
}
