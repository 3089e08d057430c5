/*
 * Extends org.json with a put that logs a JSONException instead of throwing it. It also converts
 * arrays and objects into Kotlin lists and maps. toList and toMap call each other, so nesting at
 * any depth becomes nested collections, and scalar values pass through unchanged.
 */
package com.fenvozo.base.json

import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun JSONObject.putIgnoreException(key: String, value: Any?) {
    try {
        // JSONObject.put throws for non-finite numbers such as NaN; such a key is then simply not
        // set.
        this.put(key, value)
    } catch (e: JSONException) {
        Logger.trace(LogLevel.ERROR, "StoveJSONObject.putIgnoreException", exception = e)
    }
}

fun JSONArray.toList(): List<Any> {
    val list = mutableListOf<Any>()
    for (i in 0 until length()) {
        // Null entries come back as JSONObject.NULL and are kept as that sentinel.
        val obj = get(i)
        list.add(
            when (obj) {
                is JSONArray -> obj.toList()
                is JSONObject -> obj.toMap()
                else -> obj
            },
        )
    }
    return list
}

fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    // The map keeps insertion order, which follows the order of the object's keys iterator.
    keys().forEach { rawKey ->
        get(rawKey).let {
            map[rawKey] = when (it) {
                is JSONArray -> it.toList()
                is JSONObject -> it.toMap()
                else -> it
            }
        }
    }
    return map
}

/** The same put, for callers that pass the object first. */
@JvmName("putIgnoreExceptionInto")
fun putIgnoreException(jsonObject: JSONObject, key: String, value: Any?) = jsonObject.putIgnoreException(key, value)
