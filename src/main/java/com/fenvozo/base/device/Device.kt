/*
 * Gathers device and network facts for callers: the advertising id, the Settings ANDROID_ID, the
 * model and OS version, Wi-Fi state, the carrier name, and MCC/MNC. All state lives in plain
 * fields of this singleton and is shared by every caller. The advertising id is cached after
 * setAdId or after the first lookup that succeeds, and fetchAdId runs that lookup on the IO
 * dispatcher. The network operator code is read once, then split into MCC and MNC. The external id
 * is set by callers, while the transaction id is created lazily.
 */
package com.fenvozo.base.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenvozo.base.helper.ThreadHelper
import java.util.UUID

object Device {

    /**
     * Once this is non-null, getAdId returns it without asking Play services again; setAdId can
     * also fill it.
     */
    private var cachedAdId: String? = null
    private var externalId: String? = null
    private var transactionId: String? = null

    @JvmStatic
    fun setAdId(adId: String) {
        cachedAdId = adId
    }

    @JvmStatic
    fun getAdId(context: Context): String? {
        // A cached or injected value always wins over a fresh lookup.
        cachedAdId?.let { return it }

        try {
            // This is a blocking Play services call, so fetchAdId moves it onto the IO dispatcher.
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // When the user has limited ad tracking, nothing is cached, so every later call
            // queries again and returns null.
            if (!adInfo.isLimitAdTrackingEnabled) {
                cachedAdId = adInfo.id
                return cachedAdId
            }
        } catch (e: Exception) {
        }

        // This is reached both when tracking is limited and when the lookup threw, since the
        // exception is swallowed.
        return null
    }

    @JvmStatic
    fun fetchAdId(context: Context, callback: (String?) -> Unit) {
        // The callback runs on the IO worker thread, not the main thread.
        ThreadHelper.runOnIoThread {
            callback(getAdId(context))
        }
    }

    @JvmStatic
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    @JvmStatic
    fun getDeviceName(): String {
        return Build.MODEL
    }

    @JvmStatic
    fun getOsName(): String {
        return "android"
    }

    @JvmStatic
    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JvmStatic
    fun getExternalId(): String? {
        return externalId
    }

    @JvmStatic
    fun setExternalId(id: String) {
        externalId = id
    }

    @JvmStatic
    fun getTransactionId(): String {
        // The id is generated at most once per process unless it was empty, so the first call
        // creates a UUID and later calls return that same string.
        if (transactionId.isNullOrEmpty()) {
            transactionId = UUID.randomUUID().toString()
        }
        // The elvis fallback only satisfies the nullable field type.
        return transactionId ?: ""
    }

    @JvmStatic
    fun isConnectedToWifi(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network or no capabilities, the answer is false.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private var cachedNetworkOperator: String? = null

    @JvmStatic
    fun getCarrierName(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // This returns an empty string when the telephony service is unavailable.
        return telephonyManager?.networkOperatorName ?: ""
    }

    private fun getNetworkOperator(context: Context): String {
        // The first value read is kept for the object's lifetime, including an empty string, so
        // later SIM or network changes are not seen.
        return cachedNetworkOperator ?: run {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val operator = telephonyManager.networkOperator
            cachedNetworkOperator = operator
            operator
        }
    }

    @JvmStatic
    fun getMcc(context: Context): String {
        // The MCC is the first three digits of the network operator code
        getNetworkOperator(context).let {
            // For example, "310260" gives "310", while a code shorter than three characters gives
            // "".
            return if (it.length >= 3) it.substring(0, 3) else ""
        }
    }

    @JvmStatic
    fun getMnc(context: Context): String {
        // The MNC is everything after the first three digits of the network operator code
        getNetworkOperator(context).let {
            // For example, "310260" gives "260", while a code of exactly three characters gives
            // "".
            return if (it.length > 3) it.substring(3) else ""
        }
    }
}
