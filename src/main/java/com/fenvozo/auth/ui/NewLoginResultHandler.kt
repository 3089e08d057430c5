/*
 * Handles the result of the device step that follows a new login in NewLoginFragment. A verified
 * device ends the flow with success and the current token, close-all is forwarded as it is, and a
 * cancel keeps the screen open and logs its view event again. Any other result goes to
 * OperationUI.handleResult.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class NewLoginResultHandler(
    private val fragment: NewLoginFragment
) : Function1<Result, Unit> {
    override fun invoke(result: Result) {
        when {
            // Checked before the result itself, so a verified device wins over any error or
            // cancel.
            AuthUI.verifiedDevice() -> {
                fragment.popBackStack()
                fragment.listener?.invoke(Result.successResult, Auth.getAccessToken(), emptyMap())
            }
            result == EmailUI.closeAllResult -> {
                fragment.popBackStack()
                fragment.listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
            }
            // The fragment is not popped here and the listener is not called, so the sign-in
            // screen stays shown.
            result.isCanceled -> fragment.logEvent("view.signin.normal")
            else -> {
                OperationUI.handleResult(
                    fragment = fragment,
                    result = result,
                    listener = LoginErrorHandler
                )
            }
        }
    }
}
