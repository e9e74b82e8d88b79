/*
 * Bundles the full output list, the deferred and surface maps, and an optional postview output as
 * one value.
 */
package unnamed

internal data class OutputConfigurations(
    val all: ArrayList<Any>,
    val deferred: LinkedHashMap<Any, Any>,
    val postviewOutput: PostviewOutput?,
    val outputSurfaceMap: LinkedHashMap<Any, Any>,
)
