/*
 * Carries one signed-in user's profile fields as a value object with a positional list form and
 * deep field-by-field equality and hashing. uid and the two flags are required; every other field
 * defaults to null.
 */
package unnamed

data class InternalUserInfo(
  val uid: String,
  val email: String? = null,
  val displayName: String? = null,
  val photoUrl: String? = null,
  val phoneNumber: String? = null,
  val isAnonymous: Boolean,
  val isEmailVerified: Boolean,
  val providerId: String? = null,
  val tenantId: String? = null,
  val refreshToken: String? = null,
  val creationTimestamp: Long? = null,
  val lastSignInTimestamp: Long? = null
) {
  /**
   * Order matches the constructor, so list position is the field's identity: uid at 0, isAnonymous
   * at 5, lastSignInTimestamp at 11; reordering fields shifts every reader of this list.
   */
  fun toList(): List<Any?> =
    listOf(
      uid,
      email,
      displayName,
      photoUrl,
      phoneNumber,
      isAnonymous,
      isEmailVerified,
      providerId,
      tenantId,
      refreshToken,
      creationTimestamp,
      lastSignInTimestamp,
    )

  override fun equals(other: Any?): Boolean {
    // Requires the exact same runtime class; null and other types are unequal before any field is
    // read.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as InternalUserInfo
    // Each field goes through deepEquals rather than ==, and the chain stops at the first
    // mismatch.
    return AuthPigeonUtils.deepEquals(uid, that.uid) &&
      AuthPigeonUtils.deepEquals(email, that.email) &&
      AuthPigeonUtils.deepEquals(displayName, that.displayName) &&
      AuthPigeonUtils.deepEquals(photoUrl, that.photoUrl) &&
      AuthPigeonUtils.deepEquals(phoneNumber, that.phoneNumber) &&
      AuthPigeonUtils.deepEquals(isAnonymous, that.isAnonymous) &&
      AuthPigeonUtils.deepEquals(isEmailVerified, that.isEmailVerified) &&
      AuthPigeonUtils.deepEquals(providerId, that.providerId) &&
      AuthPigeonUtils.deepEquals(tenantId, that.tenantId) &&
      AuthPigeonUtils.deepEquals(refreshToken, that.refreshToken) &&
      AuthPigeonUtils.deepEquals(creationTimestamp, that.creationTimestamp) &&
      AuthPigeonUtils.deepEquals(lastSignInTimestamp, that.lastSignInTimestamp)
  }

  override fun hashCode(): Int {
    // Seeds with the class hash and folds each field as 31 * result + deepHash(field) in the same
    // order as equals, wrapping on Int overflow; for example a seed of 1 and a uid hash of 5 gives
    // 36 after the first step.
    var result = javaClass.hashCode()
    result = 31 * result + AuthPigeonUtils.deepHash(uid)
    result = 31 * result + AuthPigeonUtils.deepHash(email)
    result = 31 * result + AuthPigeonUtils.deepHash(displayName)
    result = 31 * result + AuthPigeonUtils.deepHash(photoUrl)
    result = 31 * result + AuthPigeonUtils.deepHash(phoneNumber)
    result = 31 * result + AuthPigeonUtils.deepHash(isAnonymous)
    result = 31 * result + AuthPigeonUtils.deepHash(isEmailVerified)
    result = 31 * result + AuthPigeonUtils.deepHash(providerId)
    result = 31 * result + AuthPigeonUtils.deepHash(tenantId)
    result = 31 * result + AuthPigeonUtils.deepHash(refreshToken)
    result = 31 * result + AuthPigeonUtils.deepHash(creationTimestamp)
    result = 31 * result + AuthPigeonUtils.deepHash(lastSignInTimestamp)
    return result
  }
}
