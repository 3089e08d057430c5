/*
 * Discards the incoming result and always reports EmailUI.closeAllResult to the callback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

class EmailCloseAllHandler(
        private val callback: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        callback(EmailUI.closeAllResult)
    }
}
