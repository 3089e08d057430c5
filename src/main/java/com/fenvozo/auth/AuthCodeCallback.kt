package com.fenvozo.auth

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the gateway's answer to the launcher app's auth code: the refresh token it signs in with. */
internal class AuthCodeCallback(private val listener: (Result, String) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        listener(answerResult, if (answerResult.isSuccessful) Gateway.value(answer).optString(Auth.RefreshTokenKey) else "")
    }
}
