package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result

/**
 * Asks whether the signed-in game user is leaving the game: success when not, else the server's
 * error (406710); withdraw_yn and, when leaving, the request and withdrawal dates come in the
 * result's user info.
 */
internal class CheckGameWithdrawTask(private val context: Context, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        val token = Auth.getAccessToken() ?: return callback(Auth.unauthorizedErrorResult)
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/game/withdraw"
        Gateway.send(url, HttpMethod.GET, Gateway.makeHeaders(context, token.token), null) { result, response ->
            Gateway.read(result, response) { answerResult, answer ->
                val outcome = if (answerResult.isSuccessful || answer.length() == 0) answerResult else MegaGateway.makeFailResult(answer)
                val value = answer.optJSONObject("value") ?: return@read callback(outcome)
                callback(outcome.copy(userInfo = value.keys().asSequence().associateWith { value.getString(it) }))
            }
        }
    }
}
