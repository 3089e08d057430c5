package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.util.Utils
import org.json.JSONObject

/**
 * What the platform's web pages may read of the SDK through their JavaScript bridges
 * (getAllStoveValue, getStoveValue): the game's settings and the signed-in user.
 */
object SdkInfo {
    fun getAllValue(context: Context): JSONObject = JSONObject().apply {
        putIgnoreException("service_id", Constants.get("service_id", ""))
        putIgnoreException("market_game_id", Constants.get("market_game_id", ""))
        putIgnoreException("nation", Constants.get("nation", ""))
        putIgnoreException("lang", Localization.getLanguageString(context))
        putIgnoreException("device_id", Utils.getDeviceId(context))
        Auth.getAccessToken()?.let { accessToken ->
            putIgnoreException("access_token", accessToken.token)
            putIgnoreException("member_no", accessToken.user.memberNumber)
            putIgnoreException("user_id", accessToken.user.userId)
            accessToken.user.gameProfile?.let {
                putIgnoreException("world", it.world)
                putIgnoreException("character_no", it.characterNumber)
            }
        }
    }

    /** The one value under key, as {key: value}; empty when there is none. */
    fun getValue(context: Context, key: String?): JSONObject {
        val all = getAllValue(context)
        return JSONObject().apply { if (key != null && all.has(key)) putIgnoreException(key, all.get(key)) }
    }
}
