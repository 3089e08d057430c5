/*
 * Chains two terms-gateway calls: first the sequences the member has agreed to, then the terms of
 * the platform's service code and this game's service id. Only the terms whose sequence is not
 * among the agreed ones reach the callback.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.termsofservice.Gateway as TermsGateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

/** The terms of the platform and the game that the signed-in member has not agreed to (the terms screen shows them as disagree_terms). */
internal class FetchAllTermsTask(private val context: Context, private val callback: (Result, List<TermsOfServiceData>) -> Unit) : () -> Unit {
    override fun invoke() {
        val serverUrl = Constants.get("terms_url", "")
        val serviceId = Constants.get("service_id", "")
        val nation = Constants.get("nation", "")
        val language = Localization.getLanguageString(context)
        // With no access token, makeHeaders leaves out authorization; the language goes into
        // Accept-Language.
        val headers = Gateway.makeHeaders(context, Auth.accessToken?.token, language)
        // If this first call fails, the chain stops and the callback gets that result with an
        // empty list.
        TermsGateway.fetchTermsOfUse(serverUrl, serviceId, language, nation, headers) { result, agreed ->
            if (!result.isSuccessful) return@fetchTermsOfUse callback(result, emptyList())
            // The platform's service code is listed before this game's service id.
            TermsGateway.getForRegister(serverUrl, language, nation, mutableListOf(TermsGateway.getServiceCode(), serviceId)) { listResult, terms ->
                callback(listResult, terms.filterNot { it.sequence in agreed })
            }
        }
    }
}
