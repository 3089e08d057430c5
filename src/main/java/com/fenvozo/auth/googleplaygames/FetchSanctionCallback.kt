/*
 * Completes a sanction lookup. It logs the outcome, adds the server message to the restriction
 * JSON it was built with, and passes that JSON to the listener as a string under "restrict". The
 * body is changed in place, so the caller's object also gains "message".
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result
import org.json.JSONObject

internal class FetchSanctionCallback(private val body: JSONObject, private val callback: (Map<String, String>?) -> Unit) :
    (Result, String?) -> Unit {
    override fun invoke(result: Result, message: String?) {
        Logger.trace(name = "RequestTask.fetchSanction",
            data = mapOf("result" to result.toJSONObject(), "message" to message))

        body.putIgnoreException("message", message)
        val map = mapOf("restrict" to body.toString())
        callback(map)
    }
}
