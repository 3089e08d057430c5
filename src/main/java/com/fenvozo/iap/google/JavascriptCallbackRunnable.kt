package com.fenvozo.iap.google

import com.fenvozo.iap.internal.JavaScriptInterface

/** Calls the repayment page back with a call's answer. */
internal class JavascriptCallbackRunnable(
    private val activity: RepaymentActivity,
    private val callbackId: String?,
    private val result: String,
    private val error: String?
) : () -> Unit {
    override fun invoke() {
        activity.binding?.webView?.loadUrl(JavaScriptInterface.makeJavascriptCallback(callbackId, result, error))
    }
}
