/*
 * Gateway.read parses the response first; one of three cases then picks the result and token the
 * listener gets.
 */
package com.fenvozo.member.auth

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException

/** Reads the member registration answer: the new member's token (mauth form), or the mapped server error. */
internal class DoJoinCallback(private val listener: (Result, AccessToken?) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        val (outcome, token) = try {
            when {
                answerResult.isSuccessful -> answerResult to AccessToken(Gateway.convert(Gateway.value(answer)))
                // A failed read with an empty answer keeps the read's own result instead of a
                // mapped server error.
                answer.length() == 0 -> answerResult to null
                else -> MegaGateway.makeFailResult(answer) to null
            }
        } catch (e: JSONException) {
            // Malformed JSON becomes server error -1 carrying the exception text.
            Result.makeServerErrorResult(-1, "$e") to null
        }
        listener(outcome, token)
    }
}
