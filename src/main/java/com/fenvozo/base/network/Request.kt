/*
 * Describes one HTTP request and renders it for logs as a JSON object, a map or a string, with
 * credential fields taken out. The constructor fixes url, method, body and headers. Module and
 * version start empty and are set afterwards through chained setters that mutate the instance, and
 * both appear in the log forms and in equality. toJSONObject and toMap filter the request by the
 * keys in sensitiveKeys, while toString filters only the body.
 */
package com.fenvozo.base.network

import com.fenvozo.base.json.toMap
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import org.json.JSONArray
import org.json.JSONObject

data class Request @JvmOverloads constructor(
    val url: String,
    val method: HttpMethod,
    val body: ByteArray = byteArrayOf(),
    val contentType: String = "application/x-www-form-urlencoded",
    val headers: Map<String, String> = emptyMap(),
    val timeoutSec: Int = defaultTimeoutSec
) {

    /**
     * Empty until setModule is called, and printed as an empty value in the log forms until then.
     */
    internal var module: String = ""
    internal var version: String = ""


    companion object {
        /**
         * Process-wide and mutable. It is read by every Request built without an explicit timeout
         * and, floored at 1, by DefaultTimeoutProvider.
         */
        var defaultTimeoutSec = 30

        /** The keys and form fields that are left out of a request's log form and toString. */
        private val sensitiveKeys = listOf("user_id", "password", "member_id", "current_password")
    }

    // toJSONObject
    @Suppress("unused")
    fun toJSONObject(id: String): JSONObject {
        val json = JSONObject()
        try {
            json.put("network_id", id)
            json.put("url", url)
            json.put("method", method.name)
            json.put("headers", JSONObject(headers))
            json.put("timeoutSec", timeoutSec)
            json.put("module", module)
            json.put("version", version)

            // An empty body adds no body field at all.
            if (body.isEmpty()) return json
            // The text is trimmed so that leading whitespace does not hide a JSON opener. The
            // first character then picks the field: { goes to body, [ goes to body_array, and
            // anything else goes to body_string.
            val bodyString = String(body, Charsets.UTF_8).trim()
            try {
                when {
                    bodyString.startsWith("{") -> {
                        val bodyJsonObject = JSONObject(bodyString)
                        json.put("body", bodyJsonObject)
                    }
                    bodyString.startsWith("[") -> {
                        val bodyJsonArray = JSONArray(bodyString)
                        json.put("body_array", bodyJsonArray)
                    }
                    else -> {
                        // Form bodies are filtered by field name, so "user_id=7&name=a" is logged
                        // as "name=a".
                        json.put("body_string", bodyString.removeSensitiveParams(sensitiveKeys))
                    }
                }
            } catch (e: Exception) {
                // Neither the raw body nor the parser's message, which quotes it, is logged: either
                // may hold credentials.
                Logger.trace(
                    level = LogLevel.ERROR,
                    name = "Request.toJSONObject",
                    data = mapOf("error_type" to e.javaClass.name),
                )
                // A body that fails to parse is replaced here by a placeholder instead of its raw
                // text.
                json.put("body_string", "[invalid JSON body]")
            }
        } catch (e: Exception) {
            // Reached only if one of the put calls above throws. The returned object still holds
            // the fields added before the failure.
            json.put("error", "Failed to serialize Request: ${e.message}")
        }

        // Sensitive keys are dropped at the top level and inside nested objects, including a body
        // parsed as an object, so a body of {"password":"x","a":1} is logged as {"a":1}.
        return json.removeSensitiveKeys(sensitiveKeys)
    }

    /** Drops the form fields (name=value, joined by '&') whose names are in keysToRemove. */
    private fun String.removeSensitiveParams(keysToRemove: List<String>): String =
        split("&").filterNot { it.substringBefore("=") in keysToRemove }.joinToString("&")

    /**
     * The receiver is never modified. The sensitive keys are removed at this level first, then
     * each value that is itself a JSONObject is filtered recursively and put back under the same
     * key.
     */
    private fun JSONObject.removeSensitiveKeys(keysToRemove: List<String>): JSONObject {
        val json = JSONObject(this.toString()) // 깊은 복사
        for (key in keysToRemove) {
            if (json.has(key)) json.remove(key)
        }

        // 하위 JSONObject도 처리
        json.keys().forEach {
            val value = json.opt(it)
            if (value is JSONObject) {
                json.put(it, value.removeSensitiveKeys(keysToRemove))
            }
        }
        return json
    }

    @Suppress("unused")
    fun toMap(id: String): Map<String, Any> {
        return this.toJSONObject(id).toMap()
    }

    /**
     * Returns this same instance so calls can chain. Because module takes part in equals, setting
     * it changes whether this request equals another.
     */
    @Suppress("unused")
    fun setModule(module: String): Request {
        this.module = module
        return this
    }

    /**
     * Mutates and returns this instance, like setModule. Version also counts in equals.
     */
    fun setVersion(version: String): Request {
        this.version = version
        return this
    }

    override fun toString(): String {
        // A body that parses as a JSON object loses the sensitive keys. Any other body is printed
        // without the form fields of those names.
        val bodyClean = try {
            // A body that is not a JSON object, such as "[1,2]", fails this parse and falls
            // through to the form filter. That filter leaves it as it is unless a field name
            // matches.
            JSONObject(String(body, Charsets.UTF_8)).removeSensitiveKeys(sensitiveKeys).toString()
        } catch (e: Exception) {
            String(body, Charsets.UTF_8).removeSensitiveParams(sensitiveKeys)
        }

        // Only the body is filtered here. The url, headers, module and version are printed as they
        // are.
        return "Request(url='$url', method=$method, body=$bodyClean, contentType='$contentType', headers=$headers, timeoutSec=$timeoutSec, module='$module', version='$version')"
    }

    // equals hashCode

    override fun equals(other: Any?): Boolean {
        // Compares the body by content, because ByteArray equality is identity. It also includes
        // module and version, which a data class's generated equality would leave out because they
        // are declared outside the constructor.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Request

        if (url != other.url) return false
        if (method != other.method) return false
        if (!body.contentEquals(other.body)) return false
        if (contentType != other.contentType) return false
        if (headers != other.headers) return false
        if (timeoutSec != other.timeoutSec) return false
        if (module != other.module) return false
        if (version != other.version) return false

        return true
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }


}
