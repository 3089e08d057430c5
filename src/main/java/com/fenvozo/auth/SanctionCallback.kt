package com.fenvozo.auth

import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * Reads the restriction lookup: the platform's message for the ban goes into the restrict object
 * under "message"; the listener gets the restrict object either way.
 */
internal class SanctionCallback(private val restrict: JSONObject, private val listener: (JSONObject?) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        if (answerResult.isSuccessful) {
            restrict.putIgnoreException("message", Gateway.value(answer).optJSONObject("message")?.optString("message"))
        }
        listener(restrict)
    }
}
