/*
 * Reports Result.successResult to the callback for any confirmation value, ignoring the value
 * passed in.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class ConfirmSuccessHandler(
        private val callback: (Result) -> Unit
) : (Int) -> Unit {
    override fun invoke(confirmation: Int) {
        callback(Result.successResult)
    }
}
