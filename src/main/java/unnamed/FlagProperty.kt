/*
 * Holds one flag condition: a key, a value and operator, optional type, negation and dependency
 * chain.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import com.posthog.internal.PropertyOperator
import com.posthog.internal.PropertyType

internal data class FlagProperty(
    val key: String,
    @field:SerializedName("value") private val propertyValue: Any?,
    @field:SerializedName("operator") private val propertyOperator: PropertyOperator?,
    val type: PropertyType?,
    val negation: Boolean?,
    @field:SerializedName("dependency_chain") private val dependencyChain: List<String>?
)
