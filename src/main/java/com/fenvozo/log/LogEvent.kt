/*
 * Models one log event and converts it to and from JSON. toJSONObject writes the name plus each
 * non-null optional field under fixed keys. The companion from parses such a string back,
 * returning null instead of throwing when the text is invalid or has no name. equals and hashCode
 * compare the two JSONObject fields by their serialized text, not by reference.
 */
package com.fenvozo.log

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONException
import org.json.JSONObject

data class LogEvent(
    val name: String,
    val category1: String? = null,
    val category2: String? = null,
    val simpleValue: Float? = null,
    val parameters: JSONObject? = null,
    val additionalParameters: JSONObject? = null,
    internal val isCustomAction: Boolean = true
) {

    /**
     * Builds a new object on each call. A null optional field gets no key at all, and no
     * isCustomAction key is ever written, so parsing this output with from yields isCustomAction
     * true.
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException(NameKey, name)
        if (category1 != null) {
            json.putIgnoreException(Category1Key, category1)
        }
        if (category2 != null) {
            json.putIgnoreException(Category2Key, category2)
        }
        if (simpleValue != null) {
            json.putIgnoreException(SimpleValueKey, simpleValue)
        }
        if (parameters != null) {
            json.putIgnoreException(ParametersKey, parameters)
        }
        if (additionalParameters != null) {
            json.putIgnoreException(
                additionalParametersKey,
                additionalParameters
            )
        }

        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LogEvent

        if (name != other.name) return false
        if (category1 != other.category1) return false
        if (category2 != other.category2) return false
        if (simpleValue != other.simpleValue) return false
        // JSONObject has no value equality, so both sides are compared as text. A null field
        // becomes the text null on each side, and objects whose text differs only in key order
        // count as different.
        if (parameters.toString() != other.parameters.toString()) return false
        if (additionalParameters.toString() != other.additionalParameters.toString()) return false
        if (isCustomAction != other.isCustomAction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (category1?.hashCode() ?: 0)
        result = 31 * result + (category2?.hashCode() ?: 0)
        result = 31 * result + (simpleValue?.hashCode() ?: 0)
        // Hashes the same serialized text that equals compares, so equal events always get equal
        // hash codes.
        result = 31 * result + parameters.toString().hashCode()
        result = 31 * result + additionalParameters.toString().hashCode()
        result = 31 * result + isCustomAction.hashCode()
        return result
    }

    companion object {

        private const val NameKey = "name"
        private const val Category1Key = "category1"
        private const val Category2Key = "category2"
        private const val SimpleValueKey = "simpleValue"
        private const val ParametersKey = "parameters"
        private const val additionalParametersKey = "additionalParameters"
        private const val IsCustomActionKey = "isCustomAction"

        fun from(jsonString: String): LogEvent? {
            try {
                val json = JSONObject(jsonString)
                val name = json.getString(NameKey)
                val category1 = if (json.has(Category1Key)) json.getString(Category1Key) else null
                val category2 = if (json.has(Category2Key)) json.getString(Category2Key) else null
                // JSON numbers are read as double and narrowed, so 0.1 comes back as the nearest
                // float, 0.1f.
                val simpleValue = if (json.has(SimpleValueKey)) json.getDouble(SimpleValueKey).toFloat() else null
                // The nested value is read as a string and parsed again into a separate
                // JSONObject.
                val parameters = if (json.has(ParametersKey)) JSONObject(json.getString(ParametersKey)) else null
                val additionalParameters =
                    if (json.has(additionalParametersKey)) JSONObject(json.getString(additionalParametersKey)) else null
                // An absent key defaults to true. A present value that is not a boolean falls back
                // to optBoolean's default of false.
                val isCustomAction = if (json.has(IsCustomActionKey)) json.optBoolean(IsCustomActionKey) else true
                return LogEvent(name, category1, category2, simpleValue, parameters, additionalParameters, isCustomAction)
            } catch (e: JSONException) {
                return null
            }
        }
    }

}
