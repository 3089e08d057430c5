/*
 * Posts a JSON array of log entries as UTF-8 text and reduces the reply to a Result. Success
 * requires a JSON object reply whose result field is 200.
 */
package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object LogSender {

    fun send(context: Context, serverUrl: String, jsonArray: JSONArray): Result {
        val request = Request(serverUrl, HttpMethod.POST, jsonArray.toString().toByteArray(Charsets.UTF_8), "application/json")
            .setModule("Log")
            .setVersion("2.8.3")
        val response = Network.performRequest(context, request)
        // A missing response, a body that is not JSON or lacks an integer result, and any result
        // other than 200 all map to the same error code 5001.
        return if (response != null) {
            try {
                val result = JSONObject(String(response.body, Charsets.UTF_8))
                if (result.getInt("result") != 200) {
                    Result("com.fenvozo.log", 5001, "ServerError")
                } else {
                    Result.successResult
                }
            } catch (e: JSONException) {
                Result("com.fenvozo.log", 5001, "ServerError")
            }
        } else {
            Result("com.fenvozo.log", 5001, "ServerError")
        }
    }
}
