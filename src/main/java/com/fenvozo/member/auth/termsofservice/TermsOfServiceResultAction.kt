/*
 * Binds a terms-of-service result and its list to a listener, so the pair can later run as a
 * zero-argument function.
 */
package com.fenvozo.member.auth.termsofservice

import com.fenvozo.base.result.Result

class TermsOfServiceResultAction(
        val listener: (Result, List<TermsOfServiceData>) -> Unit,
        val result: Result,
        val termsOfServiceList: List<TermsOfServiceData>
) : () -> Unit {
    override fun invoke() {
        listener.invoke(result, termsOfServiceList)
    }
}
