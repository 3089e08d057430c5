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
    fun toJSONObject(): JSONObject {
        val result = JSONObject()

        // On a JSONException the partly filled result is still returned, keeping the fields put
        // before the failure.
        try {
            result.put("level", level.value)
            result.put("name", name)

            // Tags keep their order. Predefined tags give their value string and custom tags their
            // raw string.
            val tagList = tags.map {
                when (it) {
                    is LogTagValue.Predefined -> it.tag.value
                    is LogTagValue.Custom -> it.tag
                }
            }

            result.put("tags", JSONArray(tagList))
            result.put("data", data)

        } catch (e: JSONException) {
            Logger.trace(LogLevel.TEST, "LogPayload.toJSONObject", exception = e)
        }

        return result
    }
}
