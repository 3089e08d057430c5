/*
 * Resumes registration on NewLoginFragment after a captcha. On success it adds the token as
 * Captcha-Token to the provider map and calls doRegister again with the same terms and autoLogin;
 * on failure it passes the result to OperationUI.handleResult with a silent callback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class CaptchaRegisterContinuation(private val fragment: NewLoginFragment, private val provider: Provider, private val terms: List<TermsOfServiceData>, private val autoLogin: Boolean) : Function2<Result, String?, Unit> {
    override fun invoke(captchaResult: Result, token: String?) {
        if (captchaResult.isSuccessful) {
            // The map is copied before the token is set, and a null token leaves the entries as
            // they were.
            provider.map = provider.map.toMutableMap().apply {
                token?.let { set("Captcha-Token", it) }
            }
            fragment.doRegister(provider, terms, autoLogin)
        } else {
            OperationUI.handleResult(fragment, captchaResult, SilentResultHandler)
        }
    }
}
