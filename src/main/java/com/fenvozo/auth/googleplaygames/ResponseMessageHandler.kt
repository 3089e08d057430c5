/*
 * Reads a reply whose text sits at return_value.message.message and passes it on with a success
 * Result when return_code is 0. A nonzero code becomes a server error built from return_code and
 * return_message. Transport failures pass through, JSON errors give code -1, and every failure
 * delivers null instead of text.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException
import org.json.JSONObject

internal class ResponseMessageHandler(
    private val callback: (Result, String?)->Unit
) : (Result, Response?)->Unit {

    override  fun invoke(httpResult: Result, response: Response?) {
        if (httpResult.isSuccessful) {
            try {
                val bodyString = String(response!!.body)
                val container = JSONObject(bodyString)

                val returnMessage = container.getInt("return_code")
                // return_message is read before the status is checked, so a reply without it fails
                // as a JSONException even when return_code is 0.
                val returnValue = container.getString("return_message")

                if (returnMessage == 0) {
                    val level = container.getJSONObject("return_value")
                        .getJSONObject("message")
                        .getString("message")
                    callback(Result.successResult, level)
                } else {
                    callback(Result.makeServerErrorResult(returnMessage, returnValue), null)
                }
            } catch (e: JSONException) {
                callback(Result.makeServerErrorResult(-1, "$e"), null)
            }
        } else {
            callback(httpResult, null)
        }
    }

}
