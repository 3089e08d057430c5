/*
 * Dispatches actions from a web page to a WebViewFragment by action name.
 */
package com.fenvozo.auth.ui

import android.webkit.WebView
import com.fenvozo.auth.ui.email.WebViewFragment
import com.fenvozo.base.result.Result

internal class WebViewBridge(
    private val fragment: WebViewFragment,
    private val webView: WebView?
) : Function2<String, String?, Unit> {
    override fun invoke(action: String, data: String?) {
        when (action) {
            "closeCommunity", "closeWebview" -> {
                fragment.popBackStack()
                fragment.listener?.invoke(
                    Result.canceledResult, data?.let { mapOf("receivedData" to it) } ?: emptyMap()
                )
            }
            "getValue", "getVersion", "getDeviceInfo", "getStoveValue", "getAllStoveValue" -> {
                // For the getter actions, data is loaded into the WebView as a URL. Nothing
                // happens when data or webView is null, and unlisted actions are ignored.
                data?.let {
                    webView?.loadUrl(it)
                }
            }
        }
    }
}
