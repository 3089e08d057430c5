/*
 * Holds on/off switches for the back, forward, refresh and home navigation buttons, each
 * defaulting to true when built in code, and converts them to and from a flat JSON object keyed by
 * the property names.
 */
package com.fenvozo.view

import android.os.Parcelable
import com.fenvozo.base.json.putIgnoreException
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject

@Parcelize
data class Navigation(val enableBackButton: Boolean = true, val enableForwardButton: Boolean = true, val enableRefreshButton: Boolean = true, val enableHomeButton: Boolean = true) : Parcelable {
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("enableBackButton", enableBackButton)
        json.putIgnoreException("enableForwardButton", enableForwardButton)
        json.putIgnoreException("enableRefreshButton", enableRefreshButton)
        json.putIgnoreException("enableHomeButton", enableHomeButton)
        return json
    }

    companion object {
        /**
         * Unlike the constructor, parsing applies no defaults: all four keys must be present, so
         * {"enableBackButton":false} alone yields null rather than a Navigation with the other
         * three true, and malformed text also yields null.
         */
        fun from(jsonString: String): Navigation? {
            return try {
                val json = JSONObject(jsonString)
                val enableBackButton = json.getBoolean("enableBackButton")
                val enableForwardButton = json.getBoolean("enableForwardButton")
                val enableRefreshButton = json.getBoolean("enableRefreshButton")
                val enableHomeButton = json.getBoolean("enableHomeButton")
                Navigation(enableBackButton, enableForwardButton, enableRefreshButton, enableHomeButton)
            } catch (exception: JSONException) {
                null
            }
        }
    }
}
