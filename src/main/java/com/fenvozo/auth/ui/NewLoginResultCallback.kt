/*
 * Finishes a new-login attempt: it hides the progress indicator first, then turns the result into
 * what the listener receives.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Auth
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class NewLoginResultCallback(
    private val fragment: NewLoginFragment,
    private val listener: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.setProgressVisibility(View.GONE)
        if (result.isSuccessful.not()) {
            // A game-withdraw error goes to OperationUI with a CancelGameWithdrawHandler that
            // holds the same fragment and listener.
            if (result.errorCode == Operation.GameWithdrawCode) {
                OperationUI.handleResult(
                    fragment,
                    result,
                    CancelGameWithdrawHandler(fragment, listener)
                )
            } else {
                // Every other failure logs the user out and reports closeAllResult instead of the
                // original error.
                Auth.logout(fragment.attachedContext)
                listener(EmailUI.closeAllResult)
            }
        } else {
            listener(Result.successResult)
        }
    }
}
