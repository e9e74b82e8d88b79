/*
 * Subclass of TypeCapture with Map<String, Any?> as its type argument, which stays in the class
 * signature.
 */
package unnamed

class MapTypeToken : TypeCapture<Map<String, Any?>>()
