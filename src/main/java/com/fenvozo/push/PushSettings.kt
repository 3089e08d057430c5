/*
 * Holds day and night push preferences as nullable flags and converts them to and from JSON under
 * the same two keys.
 */
package com.fenvozo.push

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONException
import org.json.JSONObject

data class PushSettings(val enabledDay: Boolean?, val enabledNight: Boolean?) {
    companion object {
        /**
         * Returns null when the string is not valid JSON or a present key holds a value that
         * cannot be read as a boolean; a missing key yields a null field, e.g. {"enabledDay":true}
         * gives PushSettings(true, null).
         */
        fun from(jsonString: String): PushSettings? {
            try {
                val json = JSONObject(jsonString)
                val enabledDay = if (json.has(EnabledDayKey)) json.getBoolean(EnabledDayKey) else null
                val enabledNight = if (json.has(EnabledNightKey)) json.getBoolean(EnabledNightKey) else null
                return PushSettings(enabledDay, enabledNight)
            } catch (e: JSONException) {
            }
            return null
        }

        private const val EnabledDayKey = "enabledDay"
        private const val EnabledNightKey = "enabledNight"
    }

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException(EnabledDayKey, enabledDay)
        json.putIgnoreException(EnabledNightKey, enabledNight)
        return json
    }
}
