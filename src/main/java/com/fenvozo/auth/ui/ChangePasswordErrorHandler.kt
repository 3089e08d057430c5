/*
 * A Result listener that ignores password-change failures.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object ChangePasswordErrorHandler : ((Result) -> Unit) {

    override fun invoke(result: Result) {
        // Do nothing
    }
}
