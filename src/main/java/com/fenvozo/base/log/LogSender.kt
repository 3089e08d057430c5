/*
 * Sends log data to the gateway named by the "mega_gateway_url" constant, or to the given default
 * when that constant has no value. fetchLoggingPolicy posts a JSON body to the target path and
 * reads one boolean from the reply. sendLogs posts events as newline-delimited JSON. Both pass
 * true to Network.performRequest and treat a null response as failure.
 */
package com.fenvozo.base.log

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import org.json.JSONObject

class LogSender(private val context: Context) {

    companion object {
        const val CRASH_LOG_PATH = "/crash-log/v2.0/log"
        const val CRASH_LOG_TARGET_PATH = "/crash-log/v2.0/log/target"
    }

    fun fetchLoggingPolicy(requestBody: JSONObject): Boolean {
        val command = "${Constants["mega_gateway_url", "https://api.sdk-gateway.example"]}$CRASH_LOG_TARGET_PATH"
        val request = Request(
            command,
            HttpMethod.POST,
            requestBody.toString().toByteArray(),
            "application/json"
        ).setModule("Base")
            .setVersion("2.9.1")

        val response = Network.performRequest(context, request, true)
        return if (response != null) {
            // The reply must hold a "value" object; if it does not, getJSONObject throws a
            // JSONException that is not caught here, while a missing "target" flag reads as false.
            val json = JSONObject(String(response.body))
            json.getJSONObject("value").optBoolean("target", false)
        } else {
            Logger.trace(
                LogLevel.TEST,
                "LogSender.fetchLoggingPolicy - failed to get response"
            )
            false
        }
    }

    fun sendLogs(logs: List<JSONObject>): Boolean {
        // Each event is written on its own line, e.g. two events give "{...}\n{...}". An empty
        // list gives an empty body and returns false without a request.
        val body = logs.joinToString("\n") { it.toString() }
        if (body.isEmpty()) return false

        val command = "${Constants["mega_gateway_url", "https://api.sdk-gateway.example"]}$CRASH_LOG_PATH"
        val request = Request(
            command,
            HttpMethod.POST,
            body.toByteArray(),
            "application/x-ndjson"
        ).setModule("Base")
            .setVersion("2.9.1")

        val response = Network.performRequest(context, request, true)
        return try {
            // A null response counts as failure, as does any exception raised while checking
            // success.
            response?.isSuccess() ?: false
        } catch (e: Exception) {
            Logger.trace(
                LogLevel.TEST,
                "LogSender.sendLogs",
                exception = e
            )
            false
        }
    }
}
