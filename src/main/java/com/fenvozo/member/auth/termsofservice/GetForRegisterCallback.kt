/*
 * Parses the answer's value array into terms data for the listener through the terms gateway's
 * parser.
 */
package com.fenvozo.member.auth.termsofservice

import com.fenvozo.auth.Gateway as AuthGateway
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the terms contents of the asked services. */
internal class GetForRegisterCallback(private val listener: (Result, List<TermsOfServiceData>) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = AuthGateway.read(result, response) { answerResult, answer ->
        val services = answer.optJSONArray("value")
        // A failed answer or a missing value array gives an empty list alongside the result.
        listener(answerResult, if (answerResult.isSuccessful && services != null) Gateway.parseTermsOfServiceDataList(services) else emptyList())
    }
}
