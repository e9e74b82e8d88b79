/*
 * Decodes the attestation application id, SEQUENCE { SET OF SEQUENCE { OCTET STRING package name,
 * INTEGER version }, SET OF OCTET STRING signature digests }: the first package and the first
 * signing certificate digest in lowercase hex. Malformed input throws.
 */
package unnamed

object ApplicationIdParser {
    class ApplicationId(val packageName: String?, val signatureDigest: String?)

    fun parse(bytes: ByteArray): ApplicationId {
        val items = Asn1Parser.parse(bytes, 0).first.children!!
        val packageName = items[0].children!!.firstOrNull()?.let { it.children!!.first().value }
        val digest = items[1].children!!.firstOrNull()?.value
        return ApplicationId(
            packageName?.toString(Charsets.UTF_8),
            digest?.let { d -> d.indices.joinToString("") { HexUtils.formatHexByte(d, it) } },
        )
    }
}
