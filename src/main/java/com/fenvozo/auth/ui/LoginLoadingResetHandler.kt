/*
 * Clears the fragment's captchaRequested flag once loading ends, whatever the result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.guid.email.LoginFragment
import com.fenvozo.base.result.Result

class LoginLoadingResetHandler(
        private val fragment: LoginFragment
) : (Result) -> Unit {
    override fun invoke(loadingResult: Result) {
        fragment.captchaRequested = false
    }
}
