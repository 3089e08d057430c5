/*
 * Unwraps a gateway response: failed requests pass through unchanged, while successful ones have
 * their body parsed as UTF-8 JSON and judged by return_code.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException
import org.json.JSONObject

internal class RestrictionResponseCallback(private val callback: (Result, String?) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) {
        if (result.isSuccessful()) {
            try {
                val json = JSONObject(response!!.body.toString(Charsets.UTF_8))
                val errorCode = json.getInt("return_code")
                val errorMessage = json.getString("return_message")
                // Code 0 yields the nested return_value.message.message string, and other codes
                // become server errors carrying return_message.
                if (errorCode == 0) callback(Result.successResult, json.getJSONObject("return_value").getJSONObject("message").getString("message"))
                else callback(Result.makeServerErrorResult(errorCode, errorMessage), null)
            } catch (e: JSONException) {
                // Missing keys or malformed JSON become a server error with code -1.
                callback(Result.makeServerErrorResult(-1, e.toString()), null)
            }
        } else callback(result, null)
    }
}
