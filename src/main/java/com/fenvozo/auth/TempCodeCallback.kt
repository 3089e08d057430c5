package com.fenvozo.auth

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the gateway's temp code for the launcher app's sign-in. */
internal class TempCodeCallback(private val request: (Result, String) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        request(answerResult, if (answerResult.isSuccessful) Gateway.value(answer).optString("temp_code") else "")
    }
}
