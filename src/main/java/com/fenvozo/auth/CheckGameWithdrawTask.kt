package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result

/**
 * Asks whether the signed-in game user has a pending withdrawal: success, with withdraw_yn (and
 * the request and withdrawal dates when pending) in the result's user info.
 */
internal class CheckGameWithdrawTask(private val context: Context, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        val token = Auth.accessToken ?: return callback(Auth.unauthorizedErrorResult)
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/game/withdraw"
        Gateway.send(url, HttpMethod.GET, Gateway.makeHeaders(context, token.token), null) { result, response ->
            Gateway.read(result, response) { answerResult, answer ->
                if (!answerResult.isSuccessful) return@read GameMemberCallback(callback)(result, response)
                val value = Gateway.value(answer)
                callback(answerResult.copy(userInfo = value.keys().asSequence().associateWith { value.getString(it) }))
            }
        }
    }
}
