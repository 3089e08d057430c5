package com.fenvozo.view

import com.fenvozo.view.StoveJavaScriptInterface.Companion.GetAllStoveValue
import com.fenvozo.view.StoveJavaScriptInterface.Companion.GetDeviceInfo
import com.fenvozo.view.StoveJavaScriptInterface.Companion.GetStoveValue
import com.fenvozo.view.StoveJavaScriptInterface.Companion.GetValue
import com.fenvozo.view.StoveJavaScriptInterface.Companion.GetVersion
import com.fenvozo.view.StoveJavaScriptInterface.Companion.makeJavascriptCallback

/**
 * A page's bridge call, on the UI thread. The value actions answer with the callback script, which
 * the listener loads into the page; the other actions go to the listener with the page's arguments.
 */
internal class InvokeRunnable(
    private val action: String,
    private val jsi: StoveJavaScriptInterface,
    private val args: String?,
    private val callbackId: String?,
) : () -> Unit {
    override fun invoke() {
        val value = when (action) {
            GetAllStoveValue -> jsi.getAllStoveValueInternal(jsi.context)
            GetStoveValue -> jsi.getStoveValueInternal(jsi.context, args)
            GetVersion -> jsi.getVersion()
            GetDeviceInfo -> jsi.getDeviceInfo()
            GetValue -> jsi.getValueInternal(args)
            else -> return jsi.listener(action, args, callbackId)
        }
        jsi.listener(action, makeJavascriptCallback(callbackId, value.toString(), null), callbackId)
    }
}
