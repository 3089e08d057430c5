/*
 * Keeps one process-wide secret key in EncryptedSharedPreferences and uses it to AES/CBC encrypt
 * and decrypt strings. getSecretKey loads the key or creates it once, then caches it in a volatile
 * field under double-checked locking, so encryptByAES and decryptByAES can call it on every use
 * without reopening the store. Ciphertext is Base64 of a random 16-byte IV followed by the CBC
 * output, and decryptByAES expects exactly that layout. Both cipher methods log any exception and
 * return an empty string instead of throwing.
 */
package com.fenvozo.base.sharedPrefrences

import android.content.Context
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object StoveSecurePreferences {
    /**
     * Volatile makes a key written inside the lock visible to threads that read it on the
     * lock-free fast path.
     */
    @Volatile
    private var secretKeyCache: ByteArray? = null

    /**
     * Throws when the master key or the encrypted store cannot be opened; the cipher methods catch
     * this and return an empty string.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getSecretKey(context: Context): ByteArray {
        // 1. 첫 번째 체크: 잠금 없이 빠르게 캐시 확인 (성능 최적화)
        secretKeyCache?.let {
            return it
        }

        // 2. 잠금을 걸고 두 번째 체크: 다른 스레드가 이미 생성했는지 안전하게 확인
        synchronized(this) {
            if (secretKeyCache == null) {
                // 3. 생성 로직 실행
                val masterKeyAlias = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                val sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "secure_prefs",
                    masterKeyAlias,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                val encodedKey = sharedPreferences.getString("base_secret_key", null)
                // A missing entry becomes an empty array, which the next check treats as no key,
                // so the first run falls through to generation.
                val existingKey = encodedKey?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(0)

                if (existingKey.isNotEmpty()) {
                    // 이미 생성된 키가 있으면 캐시에 저장
                    secretKeyCache = existingKey
                    return existingKey
                }

                // 새 키 생성 및 저장
                val newSecretKey = ByteArray(128)
                SecureRandom().nextBytes(newSecretKey)

                val masterKeyAlias2 = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                val sharedPreferences2 = EncryptedSharedPreferences.create(
                    context,
                    "secure_prefs",
                    masterKeyAlias2,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )

                val newEncodedKey = Base64.encodeToString(newSecretKey, Base64.NO_WRAP)
                // apply writes asynchronously; the key is cached right after, so later calls in
                // this process use the cache instead of reading the entry back.
                sharedPreferences2.edit().putString("base_secret_key", newEncodedKey).apply()

                // 생성된 키를 캐시에 저장
                secretKeyCache = newSecretKey
                return newSecretKey
            } else {
                // 다른 스레드가 이미 키를 생성했으면 그 결과를 반환
                return secretKeyCache!!
            }
        }
    }

    fun encryptByAES(context: Context, plainText: String): String {
        // Empty input comes back unchanged, so an empty result means either empty input or a
        // failure.
        if (plainText.isEmpty()) return plainText

        return try {
            val secretKey = getSecretKey(context)
            // A fresh IV on every call makes the same plaintext encrypt to different output each
            // time.
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            val secretKeySpec = SecretKeySpec(secretKey.copyOfRange(0, 16), "AES")
            val ivSpec = IvParameterSpec(iv)

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec)
            // Kotlin's toByteArray encodes UTF-8 by default, which matches the String(bytes)
            // decoding in decryptByAES.
            val encryptedValue = plainText.toByteArray().let { cipher.doFinal(it) }

            // Example: a 5-byte plaintext pads to one 16-byte block, so combined is 16 + 16 = 32
            // bytes and the Base64 text is 44 characters.
            val combined = iv + encryptedValue
            Base64.encodeToString(combined, Base64.NO_WRAP)
        } catch (e: Exception) {
            Logger.trace(LogLevel.ERROR, "StoveSecurePreferences.encryptByAES", exception = e)
            ""
        }
    }

    fun decryptByAES(context: Context, encryptedText: String): String {
        if (encryptedText.isEmpty()) return encryptedText

        try {
            val secretKey = getSecretKey(context)
            val decoded = Base64.decode(encryptedText, Base64.NO_WRAP)
            // Input that decodes to fewer than 16 bytes makes copyOfRange throw, which ends in the
            // catch and an empty result.
            val iv = decoded.copyOfRange(0, 16)
            val encryptedValue = decoded.copyOfRange(16, decoded.size)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            val secretKeySpec = SecretKeySpec(secretKey.copyOfRange(0, 16), "AES")
            val ivSpec = IvParameterSpec(iv)

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec)

            // A wrong key or altered bytes that break the PKCS5 padding make doFinal throw, which
            // also ends in the catch.
            return String(cipher.doFinal(encryptedValue))
        } catch (e: Exception) {
            Logger.trace(LogLevel.ERROR, "StoveSecurePreferences.decryptByAES", exception = e)
        }
        return ""
    }
}
