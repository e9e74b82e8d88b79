/*
 * What KeyStoreManager.getKeyAttestation reads about a device key: its id (the SHA-256 of the public
 * key, base64url), the public key, where it lives, its certificate chain, the parsed attestation
 * record and its user-authentication settings (null where neither KeyInfo nor the record tells).
 */
package unnamed

class KeyMetadata(
    val keyId: String,
    val publicKeyDer: ByteArray,
    val securityLevel: String,
    val strongBoxRequested: Boolean,
    val certificatesDer: List<ByteArray>,
    val attestation: AttestationDetails,
    val userAuthRequired: Boolean,
    val userAuthType: String?,
    val userAuthPerUse: Boolean?,
    val userAuthEnforcedByHardware: Boolean?,
    val invalidatedByBiometricEnrollment: Boolean?,
    val unlockedDeviceRequired: Boolean?,
)
