/*
 * Receives commands that pages in a WebView send through one bridge name, logs each command, and
 * moves it to the UI thread, where ActionRunnable either answers it natively or passes it to the
 * listener. Value actions (version, device info, profile values and SDK values) are turned into a
 * JSONObject. makeJavascriptCallback then wraps that object into a "javascript:" URL, and the
 * listener receives this URL in place of the raw parameter, so the listener must load it for the
 * page to get its answer. Every other action reaches the listener with its argument string
 * unchanged, and getDataMap can flatten that string into string pairs.
 */
package com.fenvozo.auth.ui.email

import android.app.Activity
import android.content.Context
import android.os.Build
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

/**
 * Android WebView JavaScript bridge interface.
 * All command methods must be annotated with @JavascriptInterface.
 * */
class JavaScriptInterface(
    private val activity: Activity,
    val listener: (action: String, parameter: String) -> Unit
) {

    /**
     * On the UI thread: the value actions answer with the page's callback script, which the
     * listener loads into the WebView; every other action goes to the listener with its arguments.
     */
    private class ActionRunnable(action: String, instance: JavaScriptInterface, args: String?, callbackId: String?) : () -> Unit {
        /**
         * These fields copy the constructor arguments, and a null args becomes an empty string, so
         * native lookups and the listener are never given a null parameter.
         */
        private var parent: JavaScriptInterface = instance
        private var action: String = action
        private var callbackId: String? = callbackId
        private var param : String = args.orEmpty()
        override fun invoke() {
            // Only the five value actions produce a value. Any other name returns early from
            // invoke with the listener's result, so no callback script is built for it.
            val value = when (action) {
                ACTION_GET_ALL_STOVE_VALUE -> parent.getAllStoveValueInternal(parent.activity)
                ACTION_GET_STOVE_VALUE -> parent.getStoveValueInternal(parent.activity, param)
                ACTION_GET_VALUE -> parent.getValueInternal(param)
                ACTION_GET_VERSION -> parent.getVersion()
                ACTION_GET_DEVICE_INFO -> parent.getDeviceInfo()
                else -> return (parent.listener)(action, param)
            }
            (parent.listener)(action, makeJavascriptCallback(callbackId, value.toString(), "null"))
        }
    }

    private fun getAllStoveValueInternal(context: Context): JSONObject {
        return SdkInfo.getAllValue(context)
    }

    private fun getStoveValueInternal(context: Context, key: String?): JSONObject {
        return SdkInfo.getValue(context, key)
    }

    /**
     * Builds {"market_game_id": ..., "device_info": {...}} from stored constants and device
     * helpers. Each entry goes through putIgnoreException.
     */
    private fun getDeviceInfo(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.putIgnoreException("market_game_id", Constants.get("market_game_id", ""))
        val deviceInfo = JSONObject()
        deviceInfo.putIgnoreException("device_id", Utils.getDeviceId(activity))
        deviceInfo.putIgnoreException("os_name", "android")
        // Only the "adid" field is taken from the common log's device info, and optString gives an
        // empty string when that field is absent.
        deviceInfo.putIgnoreException("adid", CommonLog.makeDeviceInfo().optString("adid"))
        deviceInfo.putIgnoreException("runningPlatformType", Utils.getRunningPlatformType(activity))
        deviceInfo.putIgnoreException("device_name", Build.MODEL)
        jsonObject.putIgnoreException("device_info", deviceInfo)
        return jsonObject
    }

    /** Looks up a game profile property by the "key" of the params, falling back to "default". */
    private fun getValueInternal(params: String?): JSONObject {
        // Every branch ends with a put on this object, and org.json's put returns the same object,
        // so the whole try/catch expression evaluates to jsonObject.
        val jsonObject = JSONObject()
        return try {
            // A null params string is parsed as an empty object, which then fails getString below
            // and ends in the "Invalid Params" branch.
            val inputParams = JSONObject(params ?: "{}")
            val key = inputParams.getString("key")
            val properties = Auth.getAccessToken()?.user?.gameProfile?.properties ?: JSONObject()
            // For example, params {"key":"lang","default":"en"} with no "lang" property gives
            // value "en" and return_code 0. Without "default", opt returns null and the 39403
            // branch is taken. With no access token the properties are empty, so only the default
            // can answer.
            val value = if (!properties.has(key)) inputParams.opt("default") else properties.get(key)
            if (value == null) {
                jsonObject.put("return_code", 39403)
                jsonObject.put("return_message", "Not Exist Key")
            } else {
                jsonObject.put("return_code", 0)
                jsonObject.put("return_message", "Success")
                jsonObject.put("key", key)
                jsonObject.put("value", value)
            }
        } catch (e: JSONException) {
            // Reached on malformed JSON or when the "key" field is missing.
            jsonObject.put("return_code", 39002)
            jsonObject.put("return_message", "Invalid Params")
        }
    }

    private fun getVersion(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.putIgnoreException("SDK-Version", "2.8.2")
        return jsonObject
    }

    /**
     * Method to be called from javascript. For the naming convention, refer to the description of
     * each constant.
     *
     * @param action 	JavaScript command
     * @param args		JavaScript command parameters, if needed.
     * @param callbackId(Optional)	JavaScript command callback id.
     */
    @JavascriptInterface
    operator fun invoke(action: String, args: String?, callbackId: String?) {
        // The trace is written before the thread hop, so it records calls in the order they
        // arrived from the page.
        Logger.trace(
            name = "AuthUI.Email.JavaScriptInterface.$action",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf(
                "action" to action,
                "parameter" to args,
                "callback_id" to callbackId
            )
        )
        // JavascriptInterface methods are called on a WebView background thread, so the runnable
        // is posted to the UI thread before calling the listener.
        ThreadHelper.runOnUiThread(ActionRunnable(action, this, args, callbackId))
    }

    companion object {
        /** JavaScript -> Native. Interface name that inserted into the Web View*/
        const val INTERFACE_NAME = "_StoveJSBridge"

        /** params key value. transfer X account */
        const val PARAMS_KEY_TRANSFER_X_ACCOUNT = "transferXAccount"
        const val PARAMS_VALUE_SUCCESS = "success"

        /** JavaScript function name. Close web view.  */
        const val ACTION_CLOSE_WEB_VIEW = "closeWebview"

        /** JavaScript function name. Close community.  */
        const val ACTION_CLOSE_COMMUNITY = "closeCommunity"
        const val ACTION_SENDING_DATA_TO_CLIENT = "sendingDataToClient"

        /**
         * These three, together with ACTION_GET_VERSION and ACTION_GET_DEVICE_INFO, are the only
         * actions ActionRunnable answers itself. Every other name is left to the listener.
         */
        const val ACTION_GET_ALL_STOVE_VALUE = "getAllStoveValue"
        const val ACTION_GET_STOVE_VALUE = "getStoveValue"
        const val ACTION_GET_VALUE = "getValue"

        const val ACTION_SET_DEVICE_VERIFIED = "setDeviceVerified"
        const val ACTION_SEND_RESULT_TERMS_INFO = "sendResultTermsInfo"
        const val ACTION_CAPTCHA_VALIDATED = "captchaValidated"

        const val ACTION_GET_VERSION = "getVersion"
        const val ACTION_GET_DEVICE_INFO = "getDeviceInfo"
        const val ACTION_ADD_LOG_EVENT = "addLogEvent"
        const val RECEIVED_DATA = "receivedData"

        /**
         * For example, callbackId "7", result {"a":1} and error "null" give
         * javascript:StoveJSBridge.callback('7', null, '{\"a\":1}'). The error text is inserted
         * raw as a JavaScript expression, while the id and result are escaped and quoted. A null
         * id becomes the quoted text 'null'.
         */
        fun makeJavascriptCallback(callbackId: String?, result: String?, error: String?): String =
            "javascript:StoveJSBridge.callback('" + escapeJsString(callbackId) + "', " + error + ", '" + escapeJsString(result) + "')"

        private fun escapeJsString(value: String?): String {
            if (value == null) return "null"
            val builder = StringBuilder(value.length)
            for (c in value) {
                when (c) {
                    '\\' -> builder.append("\\\\")
                    '\'' -> builder.append("\\'")
                    '"' -> builder.append("\\\"")
                    '\n' -> builder.append("\\n")
                    '\r' -> builder.append("\\r")
                    '\t' -> builder.append("\\t")
                    '<', '>', '&', '%', '\u2028', '\u2029' -> builder.append(String.format("\\u%04x", c.code))
                    else -> if (c < ' ') builder.append(String.format("\\u%04x", c.code)) else builder.append(c)
                }
            }
            return builder.toString()
        }

        /**
         * Flattens a top-level JSON object into string pairs, so {"a":1,"b":{"c":2}} becomes a="1"
         * and b="{\"c\":2}". Nested values stay as their JSON text.
         */
        fun getDataMap(args: String): Map<String, String> {
            return try {
                val jsonObject = JSONObject(args)
                val iterator = jsonObject.keys()
                val resultMap = iterator.asSequence().associateWith { jsonObject.get(it).toString() }
                resultMap
            } catch (ex: Exception) {
                // Any failure, including input that is not a JSON object, gives an empty map
                // instead of an exception.
                ex.printStackTrace()
                emptyMap()
            }
        }
    }
}
