/*
 * Dispatches JavaScript bridge calls from the captcha web page. Value queries load into the
 * WebView, "closeWebview" cancels, "captchaValidated" returns the captcha token, and log events
 * are forwarded. Unknown names are ignored.
 */
package com.fenvozo.auth.ui

import android.webkit.WebView
import com.fenvozo.auth.ui.captcha.CaptchaWebFragment
import com.fenvozo.base.result.Result
import org.json.JSONObject

internal class CaptchaJsBridge(private val captchaFragment: CaptchaWebFragment, private val webView: WebView?) :
    ((String, String?) -> Unit) {

    override fun invoke(first: String, second: String?) {
        when (first) {
            "getStoveValue", "getAllStoveValue", "getValue", "getVersion", "getDeviceInfo" -> {
                // The second argument is loaded as a URL. Nothing happens if it or the WebView is
                // null.
                second?.let { load -> webView?.loadUrl(load) }
            }
            "closeWebview" -> {
                // Closing the page pops the fragment and reports canceledResult with a null token.
                captchaFragment.popBackStack()
                captchaFragment.listener?.invoke(Result.canceledResult, null)
            }
            "captchaValidated" -> {
                // Without a token string this branch does nothing, so the fragment stays open.
                second?.let { captchaResult -> captchaFragment.run {
                    popBackStack()
                    listener?.invoke(Result.successResult, captchaResult)
                }}
            }
            "addLogEvent" -> {
                // A missing "action_param" is replaced by an empty JSON object.
                second?.let { webViewAddLog -> JSONObject(webViewAddLog) }?.let {
                    captchaFragment.addLog(it.optString("event_name"), it.optJSONObject("action_param") ?: JSONObject())
                }
            }
        }
    }
}
