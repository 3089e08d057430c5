/*
 * Captures a result and map so that a later no-argument call can pass them to EmailUI's current
 * callback listener.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

internal class EmailCallbackNotifier(
    private val result: Result,
    private val map: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        EmailUI.callbackListener().invoke(result, map)
    }
}
