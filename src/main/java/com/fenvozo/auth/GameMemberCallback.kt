package com.fenvozo.auth

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException

/** Reads the member registration answer (its mauth token is not used here: the game signs in next). */
internal class GameMemberCallback(private val listener: (Result) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        val outcome = try {
            if (answerResult.isSuccessful || answer.length() == 0) answerResult else MegaGateway.makeFailResult(answer)
        } catch (e: JSONException) {
            Result.makeServerErrorResult(-1, "$e")
        }
        listener(outcome)
    }
}
