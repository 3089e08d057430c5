/*
 * Turns a link answer into one Result for the listener; on success the converted member token goes
 * to the user's change listener first, if one is set.
 */
package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException

/** Reads a link answer (the member's new token, mauth form) into the user's access token. */
internal class LinkRequestCallback(private val user: User, private val context: Context, private val listener: (Result) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        val outcome = try {
            when {
                answerResult.isSuccessful -> answerResult.also { user.accessTokenChangedListener?.invoke(Gateway.convert(Gateway.value(answer))) }
                // A failure whose answer has no fields keeps the read result; any other failing
                // answer is turned into a Result by MegaGateway.
                answer.length() == 0 -> answerResult
                else -> MegaGateway.makeFailResult(answer)
            }
        } catch (e: JSONException) {
            // Malformed JSON becomes server error -1 with the exception text, so the listener is
            // still called once.
            Result.makeServerErrorResult(-1, "$e")
        }
        listener(outcome)
    }
}
