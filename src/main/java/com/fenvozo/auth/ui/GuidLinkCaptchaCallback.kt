/*
 * Continues an account link after a captcha. A successful captcha adds its token to the provider's
 * map and retries the link through LinkFragment.doLink with the same terms. A failure goes to
 * OperationUI.handleResult with LinkErrorHandler as its dismiss action.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class GuidLinkCaptchaCallback(
    private val fragment: LinkFragment,
    private val provider: Provider,
    private val terms: List<TermsOfServiceData>
) : Function2<Result, String?, Unit> {
    override fun invoke(result: Result, token: String?) {
        if (result.isSuccessful) {
            // The map is copied and reassigned rather than changed in place, which also covers a
            // read-only map. A null token leaves the entries as they were before the retry.
            provider.map = provider.map.toMutableMap().apply {
                if (token != null) {
                    put("Captcha-Token", token)
                }
            }
            fragment.doLink(provider, terms)
        } else {
            OperationUI.handleResult(
                fragment = fragment,
                result = result,
                listener = LinkErrorHandler
            )
        }
    }
}
