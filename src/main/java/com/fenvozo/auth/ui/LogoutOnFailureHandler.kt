/*
 * Finishes the step after cancelling a game withdrawal. Success reports a fresh success result.
 * Failure logs out, replaces the error message for most codes, and shows the result through
 * OperationUI with the callback wrapped in EmailCloseAllHandler.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class LogoutOnFailureHandler(
        private val fragment: NewLoginFragment,
        private val callback: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(finalResult: Result) {
        if (finalResult.isSuccessful) {
            callback(Result.successResult)
        } else {
            Auth.logout(fragment.attachedContext)

            val modifiedResult = when (finalResult.errorCode) {
                // Only AlreadyGameWithdrawCode keeps the server's message; every other code gets
                // the text from the resource key below.
                Operation.AlreadyGameWithdrawCode -> finalResult
                else -> {
                    val activity = fragment.requireActivity()
                    finalResult.copy(
                            errorMessage = Utils.getString(activity, "stove_auth_ui_authsign_40000")
                    )
                }
            }

            OperationUI.handleResult(fragment, modifiedResult, EmailCloseAllHandler(callback))
        }
    }
}
