package com.fenvozo.auth

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the white-list check: true when the platform lists this device; false for any failure. */
internal class WhiteUserCallback(private val listener: (Boolean) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        listener(answerResult.isSuccessful && Gateway.value(answer).optBoolean("white_user"))
    }
}
