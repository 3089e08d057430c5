/*
 * Describes one linked provider account, its type, user id and optional email and verification
 * flag, and converts it to and from a JSON object. The key names match the provider entries that
 * MegaGateway.convert builds, so its output can be read back with from.
 */
package com.fenvozo.member.auth

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONException
import org.json.JSONObject

data class ProviderUser(val type: Int, val userId: String, val email: String?, val verifiedEmail: Boolean?) {

    companion object {

        internal const val TypeKey: String = "type"

        internal const val UserIdKey: String = "userId"

        internal const val EmailKey: String = "email"

        internal const val VerifiedEmailKey: String = "verifiedEmail"

        /**
         * Returns null for invalid JSON or when type or userId is missing. The email and
         * verifiedEmail keys become null when absent.
         */
        fun from(jsonString: String): ProviderUser? {
            return try {
                val jsonObject: JSONObject = JSONObject(jsonString)

                ProviderUser(type = jsonObject.getInt(TypeKey),
                        userId = jsonObject.getString(UserIdKey),
                        email = (if (jsonObject.has(EmailKey)) jsonObject.getString(EmailKey) else null),
                        verifiedEmail = (if (jsonObject.has(VerifiedEmailKey)) jsonObject.getBoolean(VerifiedEmailKey) else null))
            } catch (exception: JSONException) {
                null
            }
        }
    }

    /**
     * Writes the four keys named in the companion, so the result uses the same names that from
     * reads.
     */
    fun toJSONObject(): JSONObject {
        val jsonObject: JSONObject = JSONObject()
        jsonObject.putIgnoreException(key = TypeKey, value = type)
        jsonObject.putIgnoreException(key = UserIdKey, value = userId)
        jsonObject.putIgnoreException(key = EmailKey, value = email)
        jsonObject.putIgnoreException(key = VerifiedEmailKey, value = verifiedEmail)

        return jsonObject
    }
}
