/*
 * Holds flag values as an untyped list exposed through FlagValues.
 */
package unnamed

internal data class FlagProperties(
    val values: ArrayList<Any>,
) : FlagValues
