/*
 * Subclass of TypeToken with Map<String, Any?> as its type argument, which stays in the class
 * signature.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class MapTypeToken : TypeToken<Map<String, Any?>>()
