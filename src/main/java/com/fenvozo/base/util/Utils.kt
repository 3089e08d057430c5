/*
 * Static helpers for an Android app that read device, network and package state, read manifest
 * metadata, parse string-resource XML files into maps, and wrap RSA and AES-CBC encryption. The
 * AES pair shares one key kept in the app's private preferences. encryptByAES creates that key on
 * first use, so decryptByAES returns "" on a device where encryptByAES has never run. Many methods
 * catch their failures and return "", false, null, a default or an empty map instead of throwing.
 * The only mutable state is the cached transaction id and that stored key.
 */
package com.fenvozo.base.util

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.annotation.VisibleForTesting
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import java.io.File
import java.io.FileInputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

@Suppress("DEPRECATION")
object Utils {

    /**
     * Returns true only when there is an active network and its capabilities report the Wi-Fi
     * transport; a missing network or missing capabilities gives false.
     */
    fun connectedWIFI(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * An empty value means no id has been made yet; the transactionId getter fills it on first
     * read and returns the same value after that.
     */
    private var cachedTransactionId = ""

    // Created once per process and reused afterwards
    val transactionId: String
        get() {
            if (cachedTransactionId.isEmpty()) {
                cachedTransactionId = UUID.randomUUID().toString()
            }
            return cachedTransactionId
        }

    /** A new random id each call (the Transaction-ID of a request). */
    fun getRandomString(): String = UUID.randomUUID().toString()

    /**
     * URLEncoder uses form encoding, so "a b" becomes "a+b" and "*" is left as is; an
     * UnsupportedEncodingException yields "".
     */
    fun percentEncode(s: String): String {
        return try {
            URLEncoder.encode(s, "UTF-8")
        } catch (unused: UnsupportedEncodingException) {
            ""
        }
    }

    fun getAppVersion(context: Context): String {
        var appVersion: String
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null, and it maps to "" like a failed lookup.
            appVersion = pi?.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.trace(LogLevel.ERROR, "Utils.getAppVersion", exception = e)
            appVersion = ""
        }

        return appVersion
    }

    fun getAppName(context: Context): String {
        val info: ApplicationInfo = context.applicationInfo
        val labelRes = info.labelRes
        // A label resource id of 0 means the label was given as literal text, so nonLocalizedLabel
        // is used; otherwise the resource is resolved for the current locale.
        return if (labelRes == 0) info.nonLocalizedLabel?.toString() ?: "" else context.getString(labelRes)
    }

    fun isForeground(context: Context): Boolean {
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The list may be null. The process is found by matching its pid, and only
        // IMPORTANCE_FOREGROUND counts; if the pid is absent, the result is false.
        val appProcesses = activityManager.runningAppProcesses
        if (appProcesses != null) {
            for (appProcess in appProcesses) {
                if (appProcess.pid == pid) {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }
        }
        return false
    }

    /**
     * Only ActivityNotFoundException is caught and turned into false; any other exception from
     * startActivity propagates.
     */
    fun startActivityIfPossible(context: Context, intent: Intent): Boolean {
        var result = false
        try {
            context.startActivity(intent)
            result = true
        } catch (e: ActivityNotFoundException) {
            Logger.trace(LogLevel.ERROR, "Utils.startActivityIfPossible", exception = e)
        }

        return result
    }

    fun canStartActivity(context: Context, intent: Intent): Boolean {
        // Resolves without launching anything; a null package manager counts as "cannot start".
        val packageManager = context.packageManager ?: return false

        return intent.resolveActivity(packageManager) != null
    }

    fun getDeviceId(context: Context): String {
        return getDeviceIdInternal(context)
    }

    @VisibleForTesting
    internal fun getDeviceIdInternal(context: Context): String {
        // Reads ANDROID_ID from secure settings; getDeviceId only delegates here.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getCarrierName(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The safe cast means a missing telephony service gives "" rather than an exception.
        return telephonyManager?.networkOperatorName ?: ""
    }

    fun getRunningPlatformType(context: Context): String? {
        // Returns "GPG_PC" only when the package manager reports this system feature, and null
        // otherwise.
        return if (context.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
            "GPG_PC"
        } else {
            null
        }
    }

    /**
     * Bundle.getInt gives 0 for a missing or non-Int key, so null only means the app has no
     * metadata bundle; NameNotFoundException is not caught.
     */
    fun getIntFromMetaData(context: Context, key: String): Int? {
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
            ?.getInt(key)
    }

    /**
     * As with the Int variant, a missing key reads as false, and null only means there is no
     * bundle.
     */
    fun getBooleanFromMetaData(context: Context, key: String): Boolean? {
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
            ?.getBoolean(key)
    }

    @Suppress("SameParameterValue")
    fun getBooleanFromMetaData(context: Context, key: String, defaultValue: Boolean): Boolean? {
        // Never throws: any exception, a missing bundle or a missing key all return defaultValue.
        return try {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData

            if(metaData == null){
                defaultValue
            }
            else if(!metaData.containsKey(key)){
                defaultValue
            } else {
                // Manifest values can arrive as booleans, strings or ints; for example "TRUE"
                // gives true (case ignored), 5 gives true, 0 gives false, and a float falls back
                // to defaultValue.
                when(val valueObject = metaData.get(key)){
                    is Boolean -> valueObject
                    is String -> {
                        valueObject.equals("true", true)
                    }
                    is Int -> {
                        valueObject != 0
                    }
                    else ->defaultValue
                }
            }

        }
        catch (e: Exception){
            defaultValue
        }

    }

    fun getStringFromMetaData(context: Context, key: String): String? {
        // getString returns null for a missing key and also for a value stored as another type,
        // for example a number declared in the manifest.
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
            ?.getString(key)
    }

    //Converts an XML to a MAP
    fun convertStringResourceXmlToMap(file: File): Map<String, String> {
        // The stream is closed in finally whatever the outcome, and errors from close are ignored.
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(file)

            val factory = XmlPullParserFactory.newInstance()
            val xpp = factory.newPullParser()

            // A null encoding lets the parser take the encoding from the document.
            xpp.setInput(fis, null)

            var key: String? = null
            var value: String? = null

            val result: MutableMap<String, String> = mutableMapOf()

            var eventType = xpp.eventType
            val tagName: String = "string"

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The name is null for TEXT events, so only tag events can match tagName.
                val name = xpp.name

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        if (name == tagName) {
                            // The key is the first attribute of each string element, whatever it
                            // is called; for example <string name="title">Hi</string> stores
                            // "title" to "Hi".
                            key = xpp.getAttributeValue(0)
                        }
                    }

                    XmlPullParser.TEXT -> {
                        // Each text event overwrites value, so the last text seen before the
                        // closing tag is what gets stored.
                        value = xpp.text
                    }

                    XmlPullParser.END_TAG -> {
                        if (name == tagName) {
                            // Duplicate keys keep the value of the last element.
                            result[key.toString()] = value.toString()

                            // Reset after each entry so one element's key and text are not reused
                            // for the next.
                            key = null
                            value = null
                        }
                    }

                    else -> {
                        // Nothing to handle
                    }
                }

                eventType = xpp.next()
            }

            return result
        } catch (e: Exception) {
            // Any parse or I/O failure drops the partial results and returns an empty map.
            return mapOf()
        } finally {
            try { fis?.close() } catch (e: Exception) { }
        }
    }

    // Return MCC of the current network operator
    fun getMcc(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // networkOperator is the MCC followed by the MNC, for example "310260"; it is empty when
        // no operator is registered.
        val networkOperator = telephonyManager.networkOperator

        Logger.trace(name = "Utils.getMcc", data = mapOf("network_operator" to networkOperator))

        if (networkOperator.isNotEmpty()) {
            return networkOperator.substring(0, 3)
        }
        return ""
    }

    // Return MNC of the current network operator
    fun getMnc(context: Context): String {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkOperator = telephonyManager.networkOperator
        if (networkOperator.isNotEmpty()) {
            // Everything after the three MCC digits is taken, so both two- and three-digit MNCs
            // work, for example "23415" gives "15".
            return networkOperator.substring(3)
        }
        return ""
    }

    /**
     * Takes a Base64 X.509 public key and uses RSA with PKCS#1 v1.5 padding. An empty plaintext is
     * returned unchanged, and any failure yields "". With a 2048-bit key the input is limited to
     * 245 bytes; longer input makes doFinal throw, so the result is "".
     */
    fun encrypt(publicKey: String, plainText: String): String {

        if (plainText.isEmpty()) {
            return plainText
        }

        var encryptData = ""
        try {
            var publicKey2048 = publicKey

            // generate public key
            val keySpec = X509EncodedKeySpec(Base64.decode(publicKey2048, Base64.NO_WRAP))
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val pubKey = keyFactory.generatePublic(keySpec)

            // get an RSA cipher object

            val cipher: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, pubKey)

            // Kotlin's toByteArray uses UTF-8, which matches the UTF-8 decoding in decrypt.
            encryptData = Base64.encodeToString(cipher.doFinal(plainText.toByteArray()), Base64.NO_WRAP)
        } catch (e: Exception) {
        }

        return encryptData
    }

    /**
     * Inverse of encrypt: takes a Base64 PKCS#8 private key and Base64 ciphertext, and returns ""
     * on empty input or any failure.
     */
    fun decrypt(privateKey: String, encryptedText: String): String {

        if (encryptedText.isEmpty()) {
            return encryptedText
        }

        var decryptData = ""
        try {
            var privateKey2048 = privateKey

            // generate private key
            val keySpec = PKCS8EncodedKeySpec(Base64.decode(privateKey2048.toByteArray(), Base64.NO_WRAP))
            val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
            val privKey = keyFactory.generatePrivate(keySpec)

            // Get an RSA cipher object
            val cipher: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privKey)
            decryptData = cipher.doFinal(Base64.decode(encryptedText.toByteArray(), Base64.NO_WRAP)).toString(Charsets.UTF_8)
        } catch (e: Exception) {
        }

        return decryptData
    }

    fun encryptByAES(context: Context, plainText: String): String {
        return encryptByAESInternal(context, plainText)
    }

    internal fun encryptByAESInternal(context: Context, plainText: String): String {
        if (plainText.isEmpty()) {
            return plainText
        }

        var encryptData = ""

        try {
            // When no key has been stored, the decoded array is empty, which triggers key
            // generation below.
            var symmetricKey =
                Base64.decode(
                    context.getSharedPreferences("com.fenvozo.base.constants", Context.MODE_PRIVATE)
                        .getString("stove", ""),
                    Base64.NO_WRAP
                )

            if (symmetricKey.isEmpty()) {
                // Generate Symmetric KEY, CBC-AES128
                val secretKeyGenerator = SecureRandom()
                // 128 random bytes are stored, and the cipher uses only the first 16 as an AES-128
                // key.
                symmetricKey = ByteArray(128)

                secretKeyGenerator.nextBytes(symmetricKey)

                // Persisting the key lets later calls and decryptByAES reuse it; apply writes
                // asynchronously, but this call uses the in-memory key either way.
                context.getSharedPreferences("com.fenvozo.base.constants", Context.MODE_PRIVATE).edit()
                    .putString(
                        "stove",
                        Base64.encodeToString(symmetricKey, Base64.NO_WRAP)
                    )
                    .apply()
            }

            // Create Random IV
            val ivGenerator = SecureRandom()
            // A fresh IV for each call makes the same plaintext encrypt differently every time.
            val ivBytes = ByteArray(16)

            ivGenerator.nextBytes(ivBytes)
            val iv = IvParameterSpec(ivBytes)

            // Encrypt
            val aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            aesCipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(symmetricKey.copyOfRange(0, 16), "AES"),
                iv
            )
            val byteCipherText = aesCipher.doFinal(plainText.toByteArray())
            // The output is the IV followed by the ciphertext, Base64 encoded; a 5-byte plaintext
            // pads to one 16-byte block, giving 32 bytes, or 44 Base64 characters.
            encryptData = Base64.encodeToString(ivBytes + byteCipherText, Base64.NO_WRAP)

        } catch (e: Exception) {
        }

        return encryptData
    }

    fun decryptByAES(context: Context, encryptedText: String): String {
        return decryptByAESInternal(context, encryptedText)
    }

    internal fun decryptByAESInternal(context: Context, encryptedText: String): String {
        if (encryptedText.isEmpty()) {
            return encryptedText
        }
        var decryptedSymmetricKey = ""

        try {
            var symmetricKey =
                Base64.decode(
                    context.getSharedPreferences("com.fenvozo.base.constants", Context.MODE_PRIVATE)
                        .getString("stove", ""),
                    Base64.NO_WRAP
                )

            // Without a stored key nothing encrypted on this device can be recovered, so "" is
            // returned.
            if (symmetricKey.isEmpty()) {
                return ""
            }

            val payload = Base64.decode(encryptedText, Base64.NO_WRAP)

            // IV is located in first 16 bytes
            val ivBytes = payload.copyOfRange(0, 16)
            val iv = IvParameterSpec(ivBytes)

            // Encrypted text follows iv
            val encryptedSymmetricKeyBytes = payload.copyOfRange(16, payload.size)

            val aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")

            aesCipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(symmetricKey.copyOfRange(0, 16), "AES"),
                iv
            )

            // A different key or altered data usually fails the padding check here, which ends in
            // the empty result.
            val byteDecryptedSymmetricKey = aesCipher.doFinal(encryptedSymmetricKeyBytes)

            // Decoded as UTF-8, the inverse of encryptByAES's toByteArray.
            decryptedSymmetricKey = byteDecryptedSymmetricKey.toString(Charsets.UTF_8)
        } catch (e: Exception) {
        }

        return decryptedSymmetricKey
    }
}
