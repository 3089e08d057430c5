/*
 * Describes the device for log envelopes: toJson reports the id, model, OS name and OS version,
 * plus an external id and an advertising id once they are set. The advertising id is looked up on
 * a background thread started at construction. Calls to toJson made before that lookup finishes
 * leave out "adid". setExternalId can be called at any time, and its value appears from the next
 * toJson on.
 */
package com.fenvozo.base.log.formatter

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.util.Utils
import org.json.JSONObject

class DeviceInfo(
    private val context: Context
) {
    private var externalId: String? = null
    private var adId: String? = null

    init {
        ThreadHelper.runOnDefaultThread { setAdId() }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("id", Utils.getDeviceId(context))
        json.putIgnoreException("name", Build.MODEL)
        json.putIgnoreException("os_name", "android")
        json.putIgnoreException("os_version", Build.VERSION.RELEASE)
        // Null fields are skipped, so "external_id" and "adid" are absent rather than null until
        // they are set.
        externalId?.let { json.putIgnoreException("external_id", it) }
        adId?.let { json.putIgnoreException("adid", it) }

        return json
    }

    fun setExternalId(id: String) {
        this.externalId = id
    }

    // Stores the advertising id only when ad tracking is not limited
    private fun setAdId() {
        try {
            val adInfo: AdvertisingIdClient.Info? = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // True when the user has limited ad tracking; a null info counts as not limited.
            val hasAdId = adInfo?.isLimitAdTrackingEnabled ?: false
            val adId = adInfo?.id ?: ""
            if (!hasAdId && adId.isNotEmpty()) {
                this.adId = adId
            }
        } catch (e: Exception) {
            // A failed lookup is only logged and adId stays null, because init runs this just
            // once.
            Logger.trace(LogLevel.ERROR, "DeviceInfo", exception = e)
        }
    }
}
