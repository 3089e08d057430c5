/*
 * Reduces the agreement answer to its Result through the auth gateway's reader; the answer body is
 * ignored, so the listener learns only success or failure.
 */
package com.fenvozo.member.auth.termsofservice

import com.fenvozo.auth.Gateway as AuthGateway
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the answer to saving the terms agreement. */
internal class AgreeTermsCallback(private val listener: (Result) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = AuthGateway.read(result, response) { answerResult, _ -> listener(answerResult) }
}
