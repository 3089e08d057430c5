/*
 * After a captcha step, retries the provider login with the token, or hands a failure to
 * OperationUI and ignores what follows.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class CaptchaTokenCallback(
    private val provider: Provider,
    private val fragment: NewLoginFragment
) : (Result, String?) -> Unit {
    override fun invoke(result: Result, captchaToken: String?) {
        if (result.isSuccessful) {
            // A null token leaves the map as it was, and an existing Captcha-Token entry is
            // replaced.
            provider.map = provider.map + if (captchaToken != null) {
                mapOf("Captcha-Token" to captchaToken)
            } else {
                emptyMap()
            }
            fragment.login(provider)
        } else {
            OperationUI.handleResult(fragment, result, NoOpResultHandler)
        }
    }
}
