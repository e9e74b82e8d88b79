/*
 * Holds a provider id, a sign-in method and two optional tokens, compared field by field.
 */
package unnamed

class InternalAuthCredentialInput(
    val providerId: String,
    val signInMethod: String,
    val token: String?,
    val accessToken: String?
) {
    override fun equals(other: Any?): Boolean {
        // An exact class match is required, so a subclass instance never equals this one.
        if (other == null || other.javaClass != InternalAuthCredentialInput::class.java) return false
        if (this === other) return true
        other as InternalAuthCredentialInput
        return providerId == other.providerId && signInMethod == other.signInMethod &&
            token == other.token && accessToken == other.accessToken
    }

    override fun hashCode(): Int {
        // Seeded with the class hash; a null token or access token contributes 0.
        var result = InternalAuthCredentialInput::class.java.hashCode()
        result = 31 * result + providerId.hashCode()
        result = 31 * result + signInMethod.hashCode()
        result = 31 * result + (token?.hashCode() ?: 0)
        result = 31 * result + (accessToken?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "InternalAuthCredentialInput(providerId=$providerId, signInMethod=$signInMethod, token=$token, accessToken=$accessToken)"
}
