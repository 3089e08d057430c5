/*
 * Holds a result and terms list so they can be delivered later, as a no-argument action, to
 * TermsOfServiceUI.callbackFun.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.result.Result

internal class TermsOfServiceNotifier(
    private val result: Result,
    private val termsList: List<TermsOfServiceData>
) : () -> Unit {
    override fun invoke() {
        TermsOfServiceUI.getCallbackFun().invoke(result, termsList)
    }
}
