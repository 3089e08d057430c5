package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.util.Utils
import org.json.JSONObject

/**
 * The SDK's values that a web page asks for through its bridge (getAllStoveValue, getStoveValue):
 * the game's ids and settings, the device, the language, and the signed-in member and character.
 */
object SdkInfo {
    fun getAllValue(context: Context): JSONObject {
        val accessToken = Auth.getAccessToken()
        val json = JSONObject()
        json.putIgnoreException("service_id", Constants.get("service_id", ""))
        json.putIgnoreException("market_game_id", Constants.get("market_game_id", ""))
        json.putIgnoreException("environment", Constants.get("environment", "live"))
        json.putIgnoreException("game_version", Utils.getAppVersion(context))
        json.putIgnoreException("device_id", Utils.getDeviceId(context))
        json.putIgnoreException("language", Localization.getLanguageString(context))
        json.putIgnoreException("access_token", accessToken?.token)
        json.putIgnoreException("member_no", accessToken?.user?.memberNumber)
        json.putIgnoreException("character_no", accessToken?.user?.gameProfile?.characterNumber)
        json.putIgnoreException("world", accessToken?.user?.gameProfile?.world)
        return json
    }

    /** {key: value} for one of getAllValue's keys; an unknown or absent key gives an empty object. */
    fun getValue(context: Context, key: String?): JSONObject {
        val json = JSONObject()
        if (key != null) json.putIgnoreException(key, getAllValue(context).opt(key))
        return json
    }
}
