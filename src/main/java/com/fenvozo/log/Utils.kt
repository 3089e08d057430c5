/*
 * Encrypts and decrypts strings with AES in CBC mode, keyed from a value stored as Base64 in
 * private shared preferences under "stove". encryptByAES creates and saves that key on its first
 * use, so decryptByAES returns an empty string until an encryption has run. The encrypted form is
 * Base64 of a 16-byte random IV followed by the ciphertext, and decryption splits it the same way.
 * Both methods return empty input unchanged and turn any exception into an empty string. Only the
 * first 16 key bytes are used, giving AES-128.
 */
package com.fenvozo.log

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object Utils {
    internal fun decryptByAES(context: Context, encryptedText: String): String {
        if (encryptedText.isEmpty()) return encryptedText

        try {
            /** get key from sharedPreferences */
            val sharedPreferences =
                context.getSharedPreferences("com.fenvozo.base.constants", Context.MODE_PRIVATE)
            val encodeKey = Base64.decode(sharedPreferences.getString("stove", ""), Base64.NO_WRAP)
            // A key that was never stored decodes to an empty array, so decryption stops here.
            if (encodeKey.isEmpty()) return ""

            /** decode Base64 */
            val combinedBytes = Base64.decode(encryptedText, Base64.NO_WRAP)

            /** extract IV */
            val iv = combinedBytes.copyOfRange(0, 16)
            // These 16 bytes are the IV that encryptByAES put in front of the ciphertext. Input
            // shorter than 16 bytes makes the copy above throw, which yields an empty result.
            val ivSpec = IvParameterSpec(iv)

            /** get Encrypted data */
            val encryptedBytes = combinedBytes.copyOfRange(16, combinedBytes.size)

            /** get key prefix 16bytes */
            val originalKey = encodeKey.copyOfRange(0, 16)

            /** create key */
            val secretKeySpec = SecretKeySpec(originalKey, "AES")

            /** create cipher */
            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            // With the wrong key or altered data, doFinal below usually fails its padding check,
            // and the catch returns an empty string.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec)

            /** decrypt by AES */
            val decryptedBytes = cipher.doFinal(encryptedBytes)

            /** decode string */
            val decryptedString = String(decryptedBytes)

            return decryptedString
        } catch (e: Exception) {
            // An empty result can mean failure or empty plaintext; callers cannot tell which.
            return ""
        }
    }

    internal fun encryptByAES(context: Context, plainText: String): String {
        if (plainText.isEmpty()) return plainText

        try {
            /** get key from sharedPreferences or create new key */
            val sharedPreferences =
                context.getSharedPreferences("com.fenvozo.base.constants", Context.MODE_PRIVATE)
            var encodeKey = Base64.decode(sharedPreferences.getString("stove", ""), Base64.NO_WRAP)
            // The first call creates 128 random bytes and saves them through apply. Later calls
            // and decryptByAES read them back, but only bytes 0 to 15 form the key.
            if (encodeKey.isEmpty()) {
                val random = SecureRandom()
                encodeKey = ByteArray(128)
                random.nextBytes(encodeKey)
                sharedPreferences.edit()
                    .putString("stove", Base64.encodeToString(encodeKey, Base64.NO_WRAP))
                    .apply()
            }

            /** create random iv */
            val iv = ByteArray(16)
            // A fresh IV for each call makes the same plaintext encrypt differently every time.
            SecureRandom().nextBytes(iv)
            val ivSpec = IvParameterSpec(iv)

            /** get key prefix 16bytes */
            val originalKey = encodeKey.copyOfRange(0, 16)

            /** create key */
            val secretKeySpec = SecretKeySpec(originalKey, "AES")

            /** create cipher */
            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec)

            /** encrypt by AES */
            val plaintextBytes = plainText.toByteArray()
            // PKCS5 padding rounds up to whole 16-byte blocks. A 5-byte plaintext gives 16 bytes,
            // and with the IV that is 32 bytes, or 44 Base64 characters.
            val encryptedBytes = cipher.doFinal(plaintextBytes)

            /** pack IV +  encrypted data */
            val encodeString = iv + encryptedBytes

            /** encode Base64 */
            val encryptedString = Base64.encodeToString(encodeString, Base64.NO_WRAP)

            return encryptedString
        } catch (e: Exception) {
            return ""
        }
    }
}
