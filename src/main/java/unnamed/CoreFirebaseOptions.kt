/*
 * Holds the options for one Firebase app: four required identifiers and ten optional settings that
 * default to null. Equality and hashing are rewritten to compare and hash every field through the
 * deep helpers, so two instances built from the same values are equal.
 */
package unnamed

data class CoreFirebaseOptions(
  val apiKey: String,
  val appId: String,
  val messagingSenderId: String,
  val projectId: String,
  val authDomain: String? = null,
  val databaseURL: String? = null,
  val storageBucket: String? = null,
  val measurementId: String? = null,
  val trackingId: String? = null,
  val deepLinkURLScheme: String? = null,
  val androidClientId: String? = null,
  val iosClientId: String? = null,
  val iosBundleId: String? = null,
  val appGroupId: String? = null
) {
  override fun equals(other: Any?): Boolean {
    // Only an instance of the exact same runtime class can be equal; null and other types return
    // false before any field is read.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as CoreFirebaseOptions
    // All fourteen fields are compared in declaration order and the chain stops at the first
    // mismatch.
    return CorePigeonUtils.deepEquals(apiKey, that.apiKey) &&
      CorePigeonUtils.deepEquals(appId, that.appId) &&
      CorePigeonUtils.deepEquals(messagingSenderId, that.messagingSenderId) &&
      CorePigeonUtils.deepEquals(projectId, that.projectId) &&
      CorePigeonUtils.deepEquals(authDomain, that.authDomain) &&
      CorePigeonUtils.deepEquals(databaseURL, that.databaseURL) &&
      CorePigeonUtils.deepEquals(storageBucket, that.storageBucket) &&
      CorePigeonUtils.deepEquals(measurementId, that.measurementId) &&
      CorePigeonUtils.deepEquals(trackingId, that.trackingId) &&
      CorePigeonUtils.deepEquals(deepLinkURLScheme, that.deepLinkURLScheme) &&
      CorePigeonUtils.deepEquals(androidClientId, that.androidClientId) &&
      CorePigeonUtils.deepEquals(iosClientId, that.iosClientId) &&
      CorePigeonUtils.deepEquals(iosBundleId, that.iosBundleId) &&
      CorePigeonUtils.deepEquals(appGroupId, that.appGroupId)
  }

  override fun hashCode(): Int {
    // Uses the same fields and order as equals, starting from the class hash and applying result =
    // 31 * result + deepHash(field); Int overflow wraps silently.
    var result = javaClass.hashCode()
    result = 31 * result + CorePigeonUtils.deepHash(apiKey)
    result = 31 * result + CorePigeonUtils.deepHash(appId)
    result = 31 * result + CorePigeonUtils.deepHash(messagingSenderId)
    result = 31 * result + CorePigeonUtils.deepHash(projectId)
    result = 31 * result + CorePigeonUtils.deepHash(authDomain)
    result = 31 * result + CorePigeonUtils.deepHash(databaseURL)
    result = 31 * result + CorePigeonUtils.deepHash(storageBucket)
    result = 31 * result + CorePigeonUtils.deepHash(measurementId)
    result = 31 * result + CorePigeonUtils.deepHash(trackingId)
    result = 31 * result + CorePigeonUtils.deepHash(deepLinkURLScheme)
    result = 31 * result + CorePigeonUtils.deepHash(androidClientId)
    result = 31 * result + CorePigeonUtils.deepHash(iosClientId)
    result = 31 * result + CorePigeonUtils.deepHash(iosBundleId)
    result = 31 * result + CorePigeonUtils.deepHash(appGroupId)
    return result
  }
}
