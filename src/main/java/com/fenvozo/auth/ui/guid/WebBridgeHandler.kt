/*
 * Handles string commands arriving from a web page with an optional value and acts on them in the
 * surrounding device-management fragment. Several commands only load their value as a URL back
 * into the WebView. One command rewrites the stored access token's user. Others forward analytics,
 * store a user action in a field shared through the fragment's companion, or close the screen. A
 * command string not listed in the `when` is ignored, and every branch except "closeWebview" does
 * nothing when `value` is null.
 */
package com.fenvozo.auth.ui.guid

import android.webkit.WebView
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.json.putIgnoreException
import org.json.JSONObject

internal class WebBridgeHandler(private val fragment: ManageDevicesFragment, private val webView: WebView?) :
    ((String, String?) -> Unit) {

    override fun invoke(result: String, value: String?) {
        when (result) {
            "closeWebview" -> {
                fragment.popBackStack()
                // Runs after the back-stack pop, so the listener sees the screen already removed.
                fragment.listener?.invoke(EmailUI.closeAllResult)
            }
            "getStoveValue" -> {
                if (value != null) webView?.loadUrl(value)
            }

            "getAllStoveValue" -> {
                if (value != null) webView?.loadUrl(value)
            }
            "setDeviceVerified" -> {
                // Nothing changes when there is no current access token.
                if (value != null) {
                    Auth.getAccessToken()?.let {
                        val old = it.user.toJSONObject()
                        // Only the exact string "Y" marks the device verified; "N", "y" or
                        // anything else stores false.
                        old.putIgnoreException("verifiedDevice", value == "Y")

                        val token = it.toJSONObject()
                        token.putIgnoreException("user", old)
                        // Builds a new token from the copied JSON with the updated user nested
                        // under "user", then saves it with the fragment's context.
                        AccessToken(token).let { token -> Auth.setAccessToken(fragment.attachedContext, token) }
                    }
                }
            }
            "getDeviceInfo" -> {
                if (value != null) webView?.loadUrl(value)
            }
            "getVersion" -> {
                if (value != null) webView?.loadUrl(value)
            }
            "getValue" -> {
                if (value != null) webView?.loadUrl(value)
            }
            "addLogEvent" -> {
                if (value != null) {
                    // Malformed JSON makes this constructor throw `JSONException`, which is not
                    // caught here.
                    val jsonData = JSONObject(value)
                    val eventName = jsonData.optString("event_name")
                    // A missing or non-object "action_param" is sent as an empty object.
                    val actionParam = jsonData.optJSONObject("action_param") ?: JSONObject()

                    fragment.addLog(eventName, actionParam)
                }
            }

            "sendingDataToClient" -> {
                if (value != null) {
                    // Replaces the whole map, so only the latest value is kept, and it is visible
                    // to every fragment instance.
                    ManageDevicesFragment.userAction = mapOf("userAction" to value)
                }
            }
        }
    }
}
