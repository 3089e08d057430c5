/*
 * Reacts to a password-change result: success closes the fragment and notifies its listener, and
 * failure shows a retry prompt.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.ChangePasswordFragment
import com.fenvozo.base.result.Result

class ChangePasswordResultCallback(
    private val fragment: ChangePasswordFragment
) : (Result) -> Unit {

    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            fragment.popBackStack()
            // Does nothing when the listener is null, and sends no extra data with the success.
            fragment.listener?.invoke(Result.successResult, mapOf())
        } else {
            fragment.showRetryRemoveAllSession()
        }
    }
}
