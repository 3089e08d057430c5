/*
 * Dispatches messages from the identity-verification web view by action name. Closing pops the
 * fragment and calls its listener, log events are forwarded, and verification data is stored on
 * VerifyIdentificationFragment itself. Value requests load the parameter as a URL, and unknown
 * actions are ignored.
 */
package com.fenvozo.auth.ui

import android.webkit.WebView
import org.json.JSONObject

/**
 * 웹뷰 브릿지 메시지를 분기하여 프래그먼트/웹뷰에 전달하는 콜백
 */
class VerifyIdentificationBridge(
    private val fragment: VerifyIdentificationFragment,
    private val webView: WebView?
) : (String, String?) -> Unit {
    override fun invoke(action: String, parameter: String?) {
        when (action) {
            "closeCommunity", "closeWebview" -> {
                fragment.popBackStack()
                fragment.listener()
            }
            "addLogEvent" -> parameter?.let {
                val json = JSONObject(parameter)
                val eventName = json.optString("event_name")
                // A missing event_name becomes an empty string, and a missing action_param becomes
                // an empty object.
                val actionParam = json.optJSONObject("action_param") ?: JSONObject()
                fragment.logEvent(eventName, actionParam)
            }
            "sendingDataToClient" -> parameter?.let {
                val json = JSONObject(parameter)
                // Absent fields reset the stored values: verification_complete falls back to
                // false, and state falls back to null.
                VerifyIdentificationFragment.isIdentityVerified = json.optBoolean("verification_complete", false)
                VerifyIdentificationFragment.state = json.optString("state", null)
            }
            "getAllStoveValue",
            "getStoveValue",
            "getDeviceInfo",
            "getVersion",
            "getValue" -> if (webView != null && parameter != null) webView.loadUrl(parameter)
        }
    }
}
