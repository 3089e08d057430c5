package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's values that the platform's web pages ask for through their JavaScript bridges (the
 * game, the device, the language and the signed-in user), in the bridges' answer form
 * {return_code, return_message, ...}.
 */
object SdkInfo {
    private fun values(context: Context): JSONObject = JSONObject().apply {
        for (key in listOf("client_id", "service_id", "market_game_id", "environment", "nation")) put(key, Constants.get(key, ""))
        put("game_version", Utils.getAppVersion(context))
        put("sdk_version", "2.8.2")
        put("device_id", Utils.getDeviceId(context))
        put("lang", Localization.getLanguageString(context))
        Auth.getAccessToken()?.let {
            put("access_token", it.token)
            put("member_no", it.user.memberNumber)
            put("guid", it.user.userId)
        }
    }

    @JvmStatic
    fun getAllValue(context: Context): JSONObject =
        JSONObject().put("return_code", 0).put("return_message", "Success").put("value", values(context))

    /** params: {"key": name}; 39002 without a key, 39403 for a value the SDK does not have. */
    @JvmStatic
    fun getValue(context: Context, params: String?): JSONObject {
        val key = try {
            JSONObject(params ?: "{}").getString("key")
        } catch (e: JSONException) {
            return JSONObject().put("return_code", 39002).put("return_message", "Invalid Params")
        }
        val values = values(context)
        if (!values.has(key)) return JSONObject().put("return_code", 39403).put("return_message", "Not Exist Key")
        return JSONObject().put("return_code", 0).put("return_message", "Success").put("key", key).put("value", values.get(key))
    }
}
