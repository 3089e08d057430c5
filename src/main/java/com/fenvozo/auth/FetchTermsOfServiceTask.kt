/*
 * Fetches, in one terms-gateway call, the registration terms of the given service ids in the app's
 * language and the configured nation, and passes the gateway's result and list straight to the
 * callback.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.termsofservice.Gateway as TermsGateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

/** The terms (contents) of the given services, for a registration. */
internal class FetchTermsOfServiceTask(private val context: Context, private val serviceIds: List<String>, private val callback: (Result, List<TermsOfServiceData>) -> Unit) : () -> Unit {
    override fun invoke() {
        val language = Localization.getLanguageString(context)
        // The gateway gets a new mutable copy of the ids rather than the caller's list; terms_url
        // and nation are "" when Constants lacks them.
        TermsGateway.getForRegister(Constants.get("terms_url", ""), language, Constants.get("nation", ""), serviceIds.toMutableList(), callback)
    }
}
