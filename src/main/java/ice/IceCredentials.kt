package ice

import android.util.Base64
import android.util.Log
import camera.provider.LazyProviderFactory
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Decrypts the TURN usernames and credentials, which the backend sends encrypted.
 *
 * Format of an encrypted value: Base64 (standard alphabet, padded) of IV || ciphertext || tag, where
 * IV is 12 random bytes, the cipher is AES/GCM/NoPadding with a 128-bit tag and no associated data,
 * and the plaintext is UTF-8. The key is the AES-256 key that LazyProviderFactory case 22 builds;
 * the backend encrypts with the same key.
 */
object IceCredentials {
    private const val TAG = "IceCredentials"
    private const val IV_LENGTH = 12
    private const val TAG_LENGTH_BITS = 128

    private val key: SecretKey by lazy { LazyProviderFactory(22).invoke() as SecretKey }

    /**
     * The plaintext, or null when [encrypted] is not in the format above or fails authentication
     * under the app's key.
     */
    fun decrypt(encrypted: String): String? {
        return try {
            val bytes = Base64.decode(encrypted, Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, bytes, 0, IV_LENGTH))
            String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Could not decrypt ICE credential: ${e.message}")
            null
        }
    }
}
