/*
 * Dispatches JavaScript bridge calls from the terms-of-service web page by action name. Value
 * queries load the given string into the WebView, log events are forwarded to the fragment, and
 * the final terms result closes the fragment and reports to its listener. Unknown names are
 * ignored.
 */
package com.fenvozo.auth.ui

import android.webkit.WebView
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceFragment
import com.fenvozo.base.result.Result
import org.json.JSONArray
import org.json.JSONObject

internal class WebViewJsCallback(private val webView: WebView?, private val termsFragment: TermsOfServiceFragment) :
    ((String, String?) -> Unit) {

    override fun invoke(first: String, second: String?) {
        when (first) {
            "getStoveValue", "getAllStoveValue", "getValue", "getVersion", "getDeviceInfo" -> {
                // For these queries the second argument is treated as a URL to load. A null
                // argument or a null WebView does nothing.
                second?.let { load -> webView?.loadUrl(load) }
            }
            "addLogEvent" -> {
                // The argument is parsed as JSON. A missing "action_param" becomes an empty
                // object, and a missing event_name becomes an empty string through optString.
                second?.let { webViewAddLog -> JSONObject(webViewAddLog) }?.let {
                    termsFragment.addLog(it.optString("event_name"), it.optJSONObject("action_param") ?: JSONObject())
                }
            }
            "sendResultTermsInfo" -> {
                second?.let { termsJson -> JSONObject(termsJson) }?.let {
                    val birth = it.optString("birth")
                    val nation = it.optString("nation")
                    val termsJSONArray: JSONArray = it.optJSONArray("terms") ?: JSONArray()
                    // A missing "terms" array is parsed as an empty array.
                    val payload = termsFragment.parseTermsOfServiceDataList(termsJSONArray)
                    val extras = mutableMapOf<String, String>()
                    // Only non-empty values go into additionalData. For example,
                    // {"birth":"","nation":"X"} yields {nation=X}.
                    if (birth.isNotEmpty()) extras["birth"] = birth
                    if (nation.isNotEmpty()) extras["nation"] = nation

                    // The fragment is popped before the listener gets successResult carrying the
                    // extras.
                    termsFragment.popBackStack()
                    termsFragment.listener?.invoke(Result.successResult.copy(userInfo = extras), payload)
                }
            }
        }
    }
}
