/*
 * The fields of a key attestation record that KeyStoreManager decodes from the leaf certificate's
 * extension. A key without a readable record gets only a note and counts as software.
 */
package unnamed

class AttestationDetails(
    val securityLevel: String,
    val verifiedBootState: String,
    val packageName: String?,
    val signingCertSha256: String?,
    val osPatchLevel: Int?,
    val userAuthRequired: Boolean?,
    val authType: String,
    val authTimeout: Int?,
    val unlockedDeviceRequired: Boolean?,
    val note: String?,
) {
    constructor(note: String) : this("software", "unknown", null, null, null, null, "unknown", null, null, note)
}
