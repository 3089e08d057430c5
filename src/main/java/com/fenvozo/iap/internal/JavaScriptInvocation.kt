package com.fenvozo.iap.internal

/**
 * Runs a page's call on the UI thread. Value queries are answered here, handed on as the
 * javascript: URL that calls the page back; other actions reach the listener with their parameter.
 */
internal class JavaScriptInvocation(
    private val action: String,
    private val jsi: JavaScriptInterface,
    private val parameter: String?,
    private val callbackId: String?
) : () -> Unit {
    override fun invoke() {
        val value = when (action) {
            JavaScriptInterface.GetValue -> jsi.getValueInternal(parameter)
            JavaScriptInterface.GetStoveValue -> jsi.getStoveValueInternal(jsi.context, parameter)
            JavaScriptInterface.GetAllStoveValue -> jsi.getAllStoveValueInternal(jsi.context)
            JavaScriptInterface.GetVersion -> jsi.getVersion()
            JavaScriptInterface.GetDeviceInfo -> jsi.getDeviceInfo()
            else -> null
        }
        val data = value?.let { JavaScriptInterface.makeJavascriptCallback(callbackId, it.toString(), null) } ?: parameter
        jsi.listener(action, data, callbackId)
    }
}
