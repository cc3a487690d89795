/*
 * Encrypts and decrypts strings with AES/ECB/PKCS5 padding, carrying ciphertext as Base64; each
 * call rebuilds the shared key first and maps any failure to a pack or unpack exception.
 */
package util

import com.zenledor.SpikeExceptions
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AesCrypto {
    private lateinit var secretKey: SecretKeySpec
    private lateinit var keyBytes: ByteArray

    fun initKey() {
        try {
            keyBytes = "<ENCRYPTION_KEY>".toByteArray(Charset.forName("UTF-8"))
            // SHA-1 yields 20 bytes; keeping the first 16 gives a 128-bit AES key.
            keyBytes = MessageDigest.getInstance("SHA-1").digest(keyBytes)
            keyBytes = keyBytes.copyOf(16)
            secretKey = SecretKeySpec(keyBytes, "AES")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    fun encrypt(strToEncrypt: String): String {
        return try {
            // The key is rebuilt here so the lateinit secretKey is set before cipher.init reads
            // it.
            initKey()
            //PKCS5Padding is identical PKCS7Padding
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            Base64.getEncoder().encodeToString(
                cipher.doFinal(
                    strToEncrypt.toByteArray(Charset.forName("UTF-8"))
                )
            )
        } catch (e: Exception) {
            throw SpikeExceptions.SpikePackException;
        }
    }

    fun decrypt(strToDecrypt: String): String {
        return try {
            initKey()
            val cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKey)
            // Bad Base64 or ciphertext that is not a multiple of 16 bytes makes decode or doFinal
            // throw, which surfaces as the unpack exception.
            String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)))
        } catch (e: Exception) {
            throw SpikeExceptions.SpikeUnpackException;
        }
    }
}
