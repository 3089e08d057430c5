/*
 * Holds one log entry: its level, name, tags and free-form data, plus fields that
 * LogFormatter.fill and callers set later. toJSONObject serializes only the level, name, tags and
 * data.
 */
package com.fenvozo.base.log.model

import com.fenvozo.base.log.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class LogPayload(
    val level: LogLevel = LogLevel.DEBUG,
    var name: String = "",
    val tags: List<LogTagValue> = emptyList(),
    val data: JSONObject = JSONObject()
) {
    // The crash-log record that LogRepository.saveLog stores for this entry. LogFormatter.fill
    // sets the device, app and user fields; the others come from the entry itself or stay unset.
    var context: Map<String, Any?>? = null
    /**
     * Computed once at construction; for example, a predefined tag with value "net" and a custom
     * tag "x" give "net,x".
     */
    val tag: String = tags.joinToString(",") {
        when (it) {
            is LogTagValue.Predefined -> it.tag.value
            is LogTagValue.Custom -> it.tag
        }
    }
    var location: String? = null
    /**
     * Copies name only at construction, so later changes to name do not update message.
     */
    var message: String = name
    /**
     * Creation time, fixed when the object is built rather than when it is sent.
     */
    val epoch: Long = System.currentTimeMillis()
    var framework: String? = null
    var channelName: String? = null
    var deviceId: String? = null
    var packageName: String? = null
    var packageVersion: String? = null
    var cohortReference: String? = null
    var sessionId: String? = null
    var stoveIdNo: String? = null
    var libraryVersions: JSONObject? = null
    val customFields: JSONObject get() = data
    var account: JSONObject? = null
    /**
     * optString returns "" for a missing key, so a missing or empty "error" reads as null.
     */
    val stack: String? get() = data.optString("error").ifEmpty { null }
    var isFatal: Boolean = false
    val exceptionMessage: String? get() = data.optString("error_message").ifEmpty { null }

    fun toJSONObject(): JSONObject {
        val result = JSONObject()

        try {
            result.put("level", level.value)
            result.put("name", name)

            val tagList = tags.map {
                when (it) {
                    is LogTagValue.Predefined -> it.tag.value
                    is LogTagValue.Custom -> it.tag
                }
            }

            result.put("tags", JSONArray(tagList))
            result.put("data", data)

        } catch (e: JSONException) {
            // A JSON failure is logged at TEST level, and the partly filled object is still
            // returned.
            Logger.trace(LogLevel.TEST, "LogPayload.toJSONObject", exception = e)
        }

        return result
    }
}
