/*
 * The AES-256-GCM keys that wrap templates in AttestPlugin, one per template label and device key id,
 * kept in the Android keystore under an alias built from both.
 */
package unnamed

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class WrapKeyProvider {
    val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /** The key for [label] under the device key [keyId]; made when absent and [create] is set, else no_key. */
    fun wrappingKey(label: String, keyId: String, create: Boolean): SecretKey {
        val alias = aliasFor(label, keyId)
        if (keyStore.containsAlias(alias)) return keyStore.getKey(alias, null) as SecretKey
        if (!create) throw AttestException("no_key", "Sablon anahtari bulunamadi: $label")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        fun aliasFor(label: String, keyId: String) = "ai.yoklama.wrap.$label.$keyId"
    }
}
