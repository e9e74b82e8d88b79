/*
 * Wraps a list of values as FlagValues, with equality by that list.
 */
package unnamed

data class PropertyGroups(val values: ArrayList<Any?>) : FlagValues
