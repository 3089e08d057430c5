/*
 * Collects the agreed terms numbers from the answer's value array.
 */
package com.fenvozo.member.auth.termsofservice

import com.fenvozo.auth.Gateway as AuthGateway
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the terms the member agreed to: their numbers (terms_type_no). */
internal class FetchTermsOfUseCallback(private val listener: (Result, List<Int>) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = AuthGateway.read(result, response) { answerResult, answer ->
        val agreed = answer.optJSONArray("value")
        // Elements are read as Ints in their order; a failure or a missing value array gives an
        // empty list, never null.
        listener(answerResult, if (answerResult.isSuccessful && agreed != null) List(agreed.length()) { agreed.getInt(it) } else emptyList())
    }
}
