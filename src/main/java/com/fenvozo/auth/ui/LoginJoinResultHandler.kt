/*
 * Handles the reply to a login-and-link request on the email login fragment. Success closes the
 * fragment and forwards the link data to its listener. Failure goes to OperationUI.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.guid.email.LoginFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class LoginJoinResultHandler(private val loginFragment: LoginFragment) : ((Result, Map<String, String>) -> Unit) {

    override fun invoke(result: Result, loginLinkData: Map<String, String>) {
        loginFragment.run {
            // Progress is hidden on both paths before any navigation or error UI.
            setProgressVisibility(View.GONE, true)
            if (result.isSuccessful) {
                // The fragment is popped before the listener runs, so the listener sees it already
                // gone.
                popBackStack()
                listener?.invoke(Result.successResult, loginLinkData)
            } else {
                OperationUI.handleResult(loginFragment, result, SilentResultCallback)
            }
        }
    }
}
