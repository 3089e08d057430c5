/*
 * Clears the login fragment's captchaShowing flag whenever the captcha is dismissed, whatever the
 * result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.LoginFragment
import com.fenvozo.base.result.Result

class LoginDismissAction(private val loginFragment: LoginFragment) : ((Result) -> Unit) {

    override fun invoke(result: Result) {
        loginFragment.captchaShowing = false
    }
}
