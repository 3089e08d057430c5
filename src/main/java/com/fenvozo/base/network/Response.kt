/*
 * Holds one HTTP response (status, elapsed time, headers and raw body) and renders it for logs as
 * JSON, a map or a string. toJSONObject picks the body field from the first character of the
 * trimmed body, and toMap converts that same JSON. Equality and hashing compare the body bytes by
 * content.
 */
package com.fenvozo.base.network

import com.fenvozo.base.json.toMap
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import org.json.JSONArray
import org.json.JSONObject

data class Response(val statusCode: Int,
                    val elapsedTimeMs: Long,
                    val allHeaderFields: Map<String, String>,
                    val body: ByteArray) {

    @Suppress("unused")
    fun isSuccess(): Boolean {
        // Only 2xx counts, so 204 is a success while 199 and 304 are not.
        return statusCode in 200..299
    }

    // toJSONObject
    fun toJSONObject(id: String): JSONObject {
        val json = JSONObject()
        try {
            json.put("network_id", id)
            json.put("statusCode", statusCode)
            json.put("elapsedTimeMs", elapsedTimeMs)
            json.put("headers", JSONObject(allHeaderFields))

            // Body 처리
            if (body.isNotEmpty()) {
                // Uses the same first-character dispatch as Request.toJSONObject, but the text
                // goes in whole, with no field filtering.
                val bodyString = String(body, Charsets.UTF_8).trim()
                try {
                    when {
                        bodyString.startsWith("{") -> {
                            json.put("body", JSONObject(bodyString))
                        }
                        bodyString.startsWith("[") -> {
                            json.put("body_array", JSONArray(bodyString))
                        }
                        else -> {
                            json.put("body_string", bodyString)
                        }
                    }
                } catch (e: Exception) {
                    // A body that starts with { or [ but does not parse is reported through
                    // Logger. The field is then set to a placeholder so the log entry still
                    // builds.
                    Logger.trace(
                        level = LogLevel.ERROR,
                        name = "Response.toJSONObject",
                        data = mapOf("body_string" to bodyString),
                        exception = e
                    )
                    json.put("body_string", "[invalid JSON body]")
                }
            }
        } catch (e: Exception) {
            // Reached only if a put above throws. Fields added before that point stay in the
            // result.
            json.put("error", "Failed to serialize Response: ${e.message}")
        }

        return json
    }

    @Suppress("unused")
    fun toMap(id: String): Map<String, Any> {
        return this.toJSONObject(id).toMap()
    }

    // toString
    override fun toString(): String {
        // Prints the whole body decoded as UTF-8, untrimmed.
        return "Response(statusCode=$statusCode, elapsedTimeMs=$elapsedTimeMs, allHeaderFields=$allHeaderFields, body=${String(body)})"
    }

    // hashCode, equals

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Response

        // Every field that equals checks also feeds hashCode below.
        if (statusCode != other.statusCode) return false
        if (elapsedTimeMs != other.elapsedTimeMs) return false
        if (allHeaderFields != other.allHeaderFields) return false
        if (!body.contentEquals(other.body)) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same fields as equals, using contentHashCode for the body, so two responses
        // with the same status, time, headers and bytes hash to the same value.
        var result = statusCode
        result = 31 * result + elapsedTimeMs.hashCode()
        result = 31 * result + allHeaderFields.hashCode()
        result = 31 * result + body.contentHashCode()
        return result
    }

}
