/*
 * Handles the answer to the cancel-game-withdraw prompt. Success logs a confirm event and
 * continues the cancellation, while failure logs a close event, logs out and returns the result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.base.result.Result

class CancelGameWithdrawHandler(
        private val fragment: NewLoginFragment,
        private val callback: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            fragment.logEvent("click.signin.normal.cancel.game.withdraw.confirm")
            // LogoutOnFailureHandler wraps the callback so that a failed follow-up step also logs
            // out.
            fragment.handlePostCancelGameWithdraw(LogoutOnFailureHandler(fragment, callback))
        } else {
            fragment.logEvent("click.signin.normal.cancel.game.withdraw.close")
            Auth.logout(fragment.attachedContext)
            callback(result)
        }
    }
}
