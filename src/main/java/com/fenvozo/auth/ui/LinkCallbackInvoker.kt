/*
 * Defers AuthUI.linkCallback with the result and provider code captured when this object is built.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class LinkCallbackInvoker(
        private val result: Result,
        private val providerCode: String
) : () -> Unit {
    override fun invoke() {
        AuthUI.linkCallback(result, providerCode)
    }
}
