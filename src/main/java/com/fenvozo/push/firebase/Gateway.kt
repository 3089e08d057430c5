/*
 * Every push call goes through send, which builds a JSON request with an optional bearer header,
 * and read, which turns the answer into a Result plus the value object; each public call only
 * picks the path, the method and what it takes from value.
 */
package com.fenvozo.push.firebase

import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import com.fenvozo.push.PushSettings
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The platform's push paths under gateway_url: the account's registered devices (recipients),
 * token registration, read marks and the day/night settings. Answers are
 * {code, message, value}; code 0 is success.
 */
internal object Gateway {
    private fun send(url: String, method: HttpMethod, token: String?, body: JSONObject?, listener: (Result, JSONObject?) -> Unit) {
        // A null or empty token sends no authorization header at all.
        val headers = if (token.isNullOrEmpty()) emptyMap() else mapOf("authorization" to "bearer $token")
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: byteArrayOf()
        val request = Request(url, method, bytes, "application/json", headers).setModule(Firebase.ModuleName)
        Network.performRequest(request) { result: Result, response: Response? -> read(result, response, listener) }
    }

    private fun read(result: Result, response: Response?, listener: (Result, JSONObject?) -> Unit) {
        // A failed request or a missing response reaches the listener unchanged, with no value.
        if (!result.isSuccessful || response == null) return listener(result, null)
        try {
            val answer = JSONObject(String(response.body, Charsets.UTF_8))
            val code = answer.getInt("code")
            // A nonzero code becomes a server error carrying that code and the answer's message.
            if (code != 0) return listener(Result.makeServerErrorResult(code, answer.optString("message")), null)
            // Success without a value object still passes an empty object, so the settings calls
            // parse it rather than answering null.
            listener(Result.successResult, answer.optJSONObject("value") ?: JSONObject())
        } catch (e: JSONException) {
            // Unparseable text or a missing code gives FirebaseServerError with the exception
            // text.
            listener(Result.makeServerErrorResult(Firebase.FirebaseServerError, "$e"), null)
        }
    }

    /**
     * A value without a recipients array yields null, which RecipientsCallback treats like a
     * failed request.
     */
    fun getRecipients(url: String, token: String, listener: (Result, JSONArray?) -> Unit) =
        send("$url/push/v1.0/recipients", HttpMethod.GET, token, null) { result, value -> listener(result, value?.optJSONArray("recipients")) }

    fun registerPush(url: String, token: String?, body: JSONObject, listener: (Result) -> Unit) =
        send("$url/push/v1.0/token", HttpMethod.POST, token, body) { result, _ -> listener(result) }

    /** Marks the notification pid read for the device's push token; the answer is not awaited. */
    fun notificationsRead(url: String, pid: String, token: String?) =
        send("$url/push/v1.0/read", HttpMethod.POST, null, JSONObject().put("pid", pid).put("push_token", token)) { _, _ -> }

    fun fetchPushSettings(url: String, token: String?, listener: (Result, PushSettings?) -> Unit) =
        send("$url/push/v1.0/settings", HttpMethod.GET, token, null) { result, value -> listener(result, value?.let { PushSettings.from(it.toString()) }) }

    /**
     * The settings are sent as JSON with PUT; the answer's value is parsed the same way as a
     * fetch.
     */
    fun updatePushSettings(url: String, token: String?, settings: PushSettings, listener: (Result, PushSettings?) -> Unit) =
        send("$url/push/v1.0/settings", HttpMethod.PUT, token, settings.toJSONObject()) { result, value -> listener(result, value?.let { PushSettings.from(it.toString()) }) }
}
