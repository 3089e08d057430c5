package com.fenvozo.auth.ui

import android.webkit.WebView
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * The bridge actions of the withdrawal and switch-account pages: closing the page leaves the
 * screen (the withdrawal one as canceled, the switch-account one with its result), a page's log
 * event is tracked where the screen tracks events, and the value actions' callback scripts are
 * loaded into the page.
 */
internal class WebViewCallback(
    private val webView: WebView?,
    private val close: () -> Unit,
    private val trackEvent: ((String, JSONObject) -> Unit)? = null,
) : (String, String?) -> Unit {
    constructor(fragment: WithdrawalFragment, webView: WebView?) : this(webView, {
        fragment.popBackStack()
        fragment.listener?.invoke(Result.canceledResult)
    }, fragment::trackEvent)

    constructor(fragment: SwitchAccountFragment, webView: WebView?) : this(webView, {
        fragment.popBackStack()
        fragment.listener()
    })

    override fun invoke(action: String, data: String?) {
        when (action) {
            "closeCommunity", "closeWebview" -> close()
            "addLogEvent" -> data?.let {
                val json = JSONObject(it)
                trackEvent?.invoke(json.optString("event_name"), json.optJSONObject("action_param") ?: JSONObject())
            }
            "getValue", "getVersion", "getDeviceInfo", "getStoveValue", "getAllStoveValue" ->
                data?.let { webView?.loadUrl(it) }
        }
    }
}
