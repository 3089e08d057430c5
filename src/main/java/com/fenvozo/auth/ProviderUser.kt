/*
 * Holds one linked provider account and converts it to and from JSON, using the key names in the
 * companion. from parses a JSON string and returns null when the text is not valid JSON or a
 * required field cannot be read. toJSONObject writes every field back under the same keys, so its
 * output uses the names that from expects.
 */
package com.fenvozo.auth

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONException
import org.json.JSONObject

data class ProviderUser(
    val type: Int,
    val userId: String,
    val email: String?,
    val verifiedEmail: Boolean?,
    val code: String,
    val isMain: Boolean,
    val isLogin: Boolean,
) {
    companion object {
        const val TypeKey = "type"
        const val UserIdKey = "userId"
        const val EmailKey = "email"
        const val VerifiedEmailKey = "verifiedEmail"
        const val CodeKey = "code"
        const val IsMainKey = "isMain"
        const val IsLoginKey = "isLogin"

        fun from(jsonString: String): ProviderUser? {
            return try {
                val obj = JSONObject(jsonString)
                // type and userId are required: getInt and getString throw JSONException when the
                // key is absent, and the catch turns that into null.
                val type = obj.getInt(TypeKey)
                val userId = obj.getString(UserIdKey)
                // Absent optional keys default to null for email and verifiedEmail, to an empty
                // string for code, and to true for isMain and isLogin. For example,
                // {"type":1,"userId":"a"} yields code "" and isMain true.
                val email = if (obj.has(EmailKey)) obj.getString(EmailKey) else null
                val verifiedEmail = if (obj.has(VerifiedEmailKey)) obj.getBoolean(VerifiedEmailKey) else null
                val code = if (obj.has(CodeKey)) obj.getString(CodeKey) else ""
                val isMain = if (obj.has(IsMainKey)) obj.getBoolean(IsMainKey) else true
                val isLogin = if (obj.has(IsLoginKey)) obj.getBoolean(IsLoginKey) else true
                ProviderUser(
                    type = type,
                    userId = userId,
                    email = email,
                    verifiedEmail = verifiedEmail,
                    code = code,
                    isMain = isMain,
                    isLogin = isLogin,
                )
            } catch (error: JSONException) {
                null
            }
        }
    }
    fun toJSONObject(): JSONObject {
        val obj = JSONObject()
        obj.putIgnoreException(TypeKey, type)
        obj.putIgnoreException(UserIdKey, userId)
        obj.putIgnoreException(EmailKey, email)
        obj.putIgnoreException(VerifiedEmailKey, verifiedEmail)
        obj.putIgnoreException(CodeKey, code)
        obj.putIgnoreException(IsMainKey, isMain)
        obj.putIgnoreException(IsLoginKey, isLogin)
        return obj
    }
}
