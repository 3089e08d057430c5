/*
 * Sends the agreed terms list to the terms gateway at the terms_url constant and passes its result
 * straight to the callback.
 */
package com.fenvozo.member.auth

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.Gateway as TermsGateway
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

/** Saves the signed-in member's agreement to the optional terms. */
internal class SaveTermsTask(private val list: List<TermsOfServiceData>, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() = TermsGateway.agreeTerms(Constants.get("terms_url", ""), list, callback)
}
