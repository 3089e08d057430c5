/*
 * Bridges WebView page script to native code: invoke logs each call and posts it to the UI thread
 * inside an InvokeRunnable holding this object, and makeJavascriptCallback builds the javascript:
 * URL that carries a result back to the page. The internal helpers assemble JSON replies from SDK,
 * device and game profile data.
 */
package com.fenvozo.view

import android.content.Context
import android.webkit.JavascriptInterface
import com.fenvozo.auth.Auth
import com.fenvozo.auth.SdkInfo
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.log.CommonLog
import org.json.JSONException
import org.json.JSONObject

class StoveJavaScriptInterface(internal val context: Context, val listener: (action: String, parameter: String?, callbackId: String?) -> Unit) {
    companion object {
        const val InterfaceName = "_StoveJSBridge"

        const val CloseWebView = "closeWebview"
        const val CloseCommunity = "closeCommunity"
        const val GetAllStoveValue = "getAllStoveValue"
        const val GetStoveValue = "getStoveValue"
        const val RefreshToken = "refreshToken"
        const val SendingDataToClient = "sendingDataToClient"
        const val GetVersion = "getVersion"
        const val GetDeviceInfo = "getDeviceInfo"
        const val GetValue = "getValue"

        /**
         * callbackId and result become quoted string literals, but error is inserted verbatim and
         * must already be script text such as null or a JSON literal.
         */
        fun makeJavascriptCallback(callbackId: String?, result: String?, error: String?): String {
            return "javascript:StoveJSBridge.callback(${toJavascriptString(callbackId)}, $error, ${toJavascriptString(result)})"
        }

        private fun toJavascriptString(value: String?): String {
            return JSONObject.quote(value.toString()).replace("%", "\\u0025")
        }
    }

    @JavascriptInterface
    fun invoke(action: String, args: String?, callbackId: String?) {
        Logger.trace(
            LogLevel.DEBUG,
            "View.StoveJavaScriptInterface.${action}",
            logTagList(LogTag.WEBVIEW),
            mapOf("action" to action, "parameter" to args, "callback_id" to callbackId)
        )
        ThreadHelper.runOnUiThread(InvokeRunnable(action, this, args, callbackId))
    }

    internal fun getAllStoveValueInternal(context: Context): JSONObject {
        return SdkInfo.getAllValue(context)
    }

    internal fun getStoveValueInternal(context: Context, key: String?): JSONObject {
        return SdkInfo.getValue(context, key)
    }

    internal fun getVersion(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("SDK-Version", "2.8.1")
        return json
    }

    /**
     * A missing market_game_id falls back to an empty string, and optString turns a missing adid
     * into an empty string too.
     */
    internal fun getDeviceInfo(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("market_game_id", Constants.get("market_game_id", ""))
        val deviceInfo = JSONObject()
        deviceInfo.putIgnoreException("device_id", com.fenvozo.base.util.Utils.getDeviceId(context))
        deviceInfo.putIgnoreException("os_name", "android")
        deviceInfo.putIgnoreException("adid", CommonLog.makeDeviceInfo().optString("adid"))
        deviceInfo.putIgnoreException("runningPlatformType", com.fenvozo.base.util.Utils.getRunningPlatformType(context))
        json.putIgnoreException("device_info", deviceInfo)
        return json
    }

    // Looks up "key" in the game profile properties, falling back to the given "default" value
    internal fun getValueInternal(parameter: String?): JSONObject {
        val json = JSONObject()
        return try {
            // A null parameter becomes {}, which has no key, so getString throws and the reply is
            // 39002 Invalid Params.
            val inputParam = JSONObject(parameter ?: "{}")
            val key = inputParam.getString("key")
            // No access token, user or profile means empty properties, so only the default can
            // answer.
            val properties = Auth.getAccessToken()?.user?.gameProfile?.properties ?: JSONObject()
            // Example: {"key":"level","default":1} with no level property gives value 1 and
            // return_code 0; dropping default makes opt return null and the reply 39403 Not Exist
            // Key.
            val value = if (properties.has(key)) properties.get(key) else inputParam.opt("default")
            if (value == null) {
                json.put("return_code", 39403)
                json.put("return_message", "Not Exist Key")
            } else {
                json.put("return_code", 0)
                json.put("return_message", "Success")
                json.put("key", key)
                json.put("value", value)
            }
        } catch (exception: JSONException) {
            json.put("return_code", 39002)
            json.put("return_message", "Invalid Params")
        }
    }
}
