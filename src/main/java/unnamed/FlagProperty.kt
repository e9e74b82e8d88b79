/*
 * Holds one flag condition: a key, a value and operator, optional type, negation and dependency
 * chain.
 */
package unnamed

internal data class FlagProperty(
    val key: String,
    @field:SerializedKey("value") private val propertyValue: Any?,
    @field:SerializedKey("operator") private val propertyOperator: FlagOperator?,
    val type: FlagType?,
    val negation: Boolean?,
    @field:SerializedKey("dependency_chain") private val dependencyChain: List<String>?
)
