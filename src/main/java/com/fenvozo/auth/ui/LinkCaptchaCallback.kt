/*
 * Continues account linking after a captcha step. On success it stores the captcha key in the
 * provider's map under a key chosen by the type, then calls doLink again with the same terms. On
 * failure it hands the result to OperationUI together with TermsFetchCallback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class LinkCaptchaCallback(
    private val provider: Provider,
    private val fragment: LinkFragment,
    private val termsList: List<TermsOfServiceData>,
    private val type: String
) : (Result, String?) -> Unit {
    override fun invoke(result: Result, captchaKey: String?) {
        if (result.isSuccessful) {
            // Edits a copy and assigns it back to the provider; a null key leaves the entries
            // unchanged.
            val map = provider.map.toMutableMap()
            if (captchaKey != null) {
                // Only the exact string "signup" selects the sign-up key; any other type stores
                // the sign-in key.
                if (type == "signup") {
                    map["SignUpCaptchaKey"] = captchaKey
                } else {
                    map["SignInCaptchaKey"] = captchaKey
                }
            }
            provider.map = map
            fragment.doLink(provider, termsList)
        } else {
            OperationUI.handleResult(fragment, result, TermsFetchCallback)
        }
    }
}
