/*
 * Runs post-login directly when AuthUI reports a verified email, and otherwise opens email
 * verification with a VerifyEmailResultHandler for the same fragment and token.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.ui.email.EmailUI

internal class VerifiedEmailChecker(private val fragment: NewLoginFragment, private val token: AccessToken?) : () -> Unit {
    override fun invoke() = if (AuthUI.verifiedEmail()) fragment.handlePostLogin(token) else EmailUI.verifyEmail(fragment, EmailVerifyHandler(fragment, token))
}
