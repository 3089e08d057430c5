/*
 * Defers a call to the email UI listener, looked up only when invoked, with the result and extras
 * captured at construction.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

class EmailCallbackInvoker(
        private val result: Result,
        private val extras: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        EmailUI.callbackListener().invoke(result, extras)
    }
}
