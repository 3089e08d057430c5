package com.fenvozo.view

import com.fenvozo.auth.Auth
import com.fenvozo.base.result.Result

/**
 * The end of a page's refreshToken call: the page's callback gets the refreshed access token, or
 * the failure's result as its error.
 */
internal class UnlinkGameChannelCallback(
    private val callbackId: String?,
    private val fragment: ViewFragment,
    private val action: String,
    private val data: String?,
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        val script = if (result.isSuccessful) {
            StoveJavaScriptInterface.makeJavascriptCallback(callbackId, Auth.getAccessToken()?.token, null)
        } else {
            StoveJavaScriptInterface.makeJavascriptCallback(callbackId, null, result.toJSONObject().toString())
        }
        fragment.getWebView()?.loadUrl(script)
    }
}
