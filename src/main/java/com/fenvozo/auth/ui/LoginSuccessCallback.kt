/*
 * Routes a login result for NewLoginFragment: success leads to post-login handling or email
 * verification, and failure closes the screen and reports the result with no token.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

internal class LoginSuccessCallback(
    private val fragment: NewLoginFragment,
    private val provider: Provider,
    private val token: AccessToken?
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            // When handleTwitterLogin returns true it has taken over the flow, so nothing else
            // runs.
            if (fragment.handleTwitterLogin(provider, token)) return
            if (AuthUI.verifiedEmail()) {
                fragment.handlePostLogin(token)
            } else {
                EmailUI.verifyEmail(fragment, EmailVerifyHandler(fragment, token))
            }
        } else {
            fragment.popBackStack()
            fragment.listener?.invoke(result, null, emptyMap())
        }
    }
}
