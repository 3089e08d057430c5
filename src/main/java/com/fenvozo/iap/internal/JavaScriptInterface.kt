/*
 * Bridge object exposed to a WebView's JavaScript. A page calls invoke with an action name, a
 * parameter string and a callback id, and the call is logged and then handed to
 * JavaScriptInvocation on the UI thread. The internal helpers build JSON replies for value
 * lookups, the version and device info. makeJavascriptCallback wraps a reply into a javascript:
 * URL that calls StoveJSBridge.callback with the callback id.
 */
package com.fenvozo.iap.internal

import android.content.Context
import android.webkit.JavascriptInterface
import com.fenvozo.auth.Auth
import com.fenvozo.auth.SdkInfo
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.util.Utils
import com.fenvozo.log.CommonLog
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
internal class JavaScriptInterface(
    val context: Context,
    val listener: (String, String?, String?) -> Unit
) {
    companion object {
        /**
         * The error argument is inserted unquoted, so it must already be a JavaScript expression
         * such as null or a JSON literal. A null callbackId becomes the quoted string "null".
         */
        fun makeJavascriptCallback(callbackId: String?, result: String?, error: String?): String {
            return "javascript:StoveJSBridge.callback(${JSONObject.quote(callbackId.toString())}, $error, ${JSONObject.quote(result)})"
        }

        const val GetValue = "getValue"
        const val GetStoveValue = "getStoveValue"
        const val GetAllStoveValue = "getAllStoveValue"

        const val StartPurchase = "startPurchase"
        const val GetProducts = "getProducts"
        const val GetVersion = "getVersion"
        const val GetVoidedPurchases = "getVoidedPurchases"
        const val AddLogEvent = "addLogEvent"
        const val CustomerSupport = "customerSupport"
        const val GetDeviceInfo = "getDeviceInfo"
        const val CloseWebView = "closeWebview"

        const val InterfaceName = "_StoveJSBridge"
    }

    @JavascriptInterface
    fun invoke(action: String, parameter: String?, callbackId: String?) {
        Logger.trace(
            name = "IAP.JavaScriptInterface.$action",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf(
                "action" to action,
                "parameter" to parameter,
                "callback_id" to callbackId
            )
        )

        ThreadHelper.runOnUiThread(JavaScriptInvocation(action, this, parameter, callbackId))
    }

    internal fun getAllStoveValueInternal(context: Context): JSONObject {
        return SdkInfo.getAllValue(context)
    }

    internal fun getStoveValueInternal(context: Context, params: String?): JSONObject {
        return SdkInfo.getValue(context, params)
    }

    internal fun getVersion(): JSONObject {
        return JSONObject().apply {
            putIgnoreException("SDK-Version", "2.8.1")
        }
    }

    internal fun getValueInternal(params: String?): JSONObject {
        val response = JSONObject()
        return try {
            // Null params count as an empty object. A missing "key" then throws JSONException,
            // which produces the Invalid Params reply.
            val requestParams = JSONObject(params ?: "{}")
            val key = requestParams.getString("key")

            val accessToken = Auth.getAccessToken()
            val userProperties = accessToken?.user?.gameProfile?.properties ?: JSONObject()

            val value = when {
                // Game profile properties win over the request's "default". When both are absent,
                // opt returns null and the Not Exist Key reply is built. An explicit JSON null
                // default is JSONObject.NULL rather than null, so it still takes the success
                // branch.
                userProperties.has(key) -> userProperties.get(key)
                else -> requestParams.opt("default")
            }

            when {
                value == null -> response.apply {
                    put("return_code", 39403)
                    put("return_message", "Not Exist Key")
                }
                else -> response.apply {
                    put("return_code", 0)
                    put("return_message", "Success")
                    put("key", key)
                    put("value", value)
                }
            }
        } catch (e: JSONException) {
            response.apply {
                put("return_code", 39002)
                put("return_message", "Invalid Params")
            }
        }
    }

    /**
     * adid is read with optString from CommonLog's device info, so it is an empty string when that
     * info lacks it.
     */
    internal fun getDeviceInfo(): JSONObject {
        return JSONObject().apply {
            putIgnoreException("market_game_id", Constants.get("market_game_id", ""))
            putIgnoreException(
                "device_info",
                JSONObject().apply {
                    putIgnoreException("device_id", Utils.getDeviceId(context))
                    putIgnoreException("os_name", "android")
                    putIgnoreException("adid", CommonLog.makeDeviceInfo().optString("adid"))
                    putIgnoreException("runningPlatformType", Utils.getRunningPlatformType(context))
                }
            )
        }
    }
}
