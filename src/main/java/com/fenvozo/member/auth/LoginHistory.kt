/*
 * Holds one remembered login, meaning a provider type plus optional refresh token, email and
 * member number, and can turn it back into a live session. The companion's from and toJSONObject
 * convert the record to and from a JSON object with fixed keys. login hands the stored refresh
 * token to a new AccessToken and routes the outcome back through a single callback. That callback
 * logs the result, traces it with the token value hidden, and always calls the caller's listener
 * on the UI thread. The caller's listener is never invoked directly from the refresh path.
 */
package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONException
import org.json.JSONObject

data class LoginHistory(val providerType: Int, val refreshToken: String? = null, val email: String? = null, val memberNumber: Long? = null) {

    companion object {

        private const val ProviderTypeKey: String = "providerType"

        private const val RefreshTokenKey: String = "refreshToken"

        private const val EmailKey: String = "email"

        private const val MemberNumberKey: String = "memberNumber"

        /**
         * Returns null when the text is not valid JSON or lacks providerType, since getInt throws
         * JSONException and the catch turns it into null. The other three keys are optional and
         * become null when absent.
         */
        fun from(jsonString: String): LoginHistory? {
            return try {
                val jsonObject: JSONObject = JSONObject(jsonString)

                LoginHistory(
                    providerType = jsonObject.getInt(ProviderTypeKey),
                    refreshToken = (if (jsonObject.has(RefreshTokenKey)) jsonObject.getString(RefreshTokenKey) else null),
                    email = (if (jsonObject.has(EmailKey)) jsonObject.getString(EmailKey) else null),
                    memberNumber = (if (jsonObject.has(MemberNumberKey)) jsonObject.getLong(MemberNumberKey) else null))
            } catch (exception: JSONException) {
                null
            }
        }
    }

    /**
     * Used only as the prefix of the trace names in login. Because it is declared in the class
     * body rather than the constructor, it takes no part in the data class's copy or toString.
     */
    private val tag: String = "MemberLoginHistory"

    /**
     * Wraps the result's JSON under the "result" key and records it as a "LoginHistory.login"
     * event, so each login attempt leaves one event whether it succeeded or not.
     */
    private fun addLogEvent(context: Context, result: Result) {
        val additionalInfo = JSONObject()
        additionalInfo.putIgnoreException("result", value = result.toJSONObject())

        Log.add(context = context, event = LogEvent("LoginHistory.login", null, null, null, additionalInfo, null, false))
    }

    private fun loginInternal(context: Context, listener: (Result, AccessToken?) -> Unit) {
        // Without a refresh token there is nothing to exchange, so the unauthorized result is
        // reported at once with no AccessToken and no network call.
        if (refreshToken == null) {
            listener(Auth.unauthorizedErrorResult, null)
            return
        }

        val accessToken: AccessToken = AccessToken()
        accessToken.refreshToken = refreshToken
        // LoginRefreshCallback receives both the listener and the same AccessToken instance, so
        // the object whose refresh token was just set is the one handed back.
        accessToken.refresh(context = context, listener = LoginRefreshCallback(context = context, accessToken = accessToken, listener = listener))
    }

    fun login(context: Context, listener: (Result, AccessToken?) -> Unit) {
        Logger.trace(
                level = LogLevel.INFO,
                name = "$tag.login",
                tags = logTagList(LogTag.CALL),
                data = mapOf("context" to context))

        // Both branches of loginInternal end in this lambda, including the immediate unauthorized
        // case, so that path is also logged and delivered on the UI thread.
        loginInternal(context = context) { result: Result, accessToken: AccessToken? ->
            addLogEvent(context = context, result = result)

            Logger.trace(
                    level = LogLevel.INFO,
                    name = "$tag.login",
                    tags = logTagList(LogTag.CALLBACK),
                    data = mapOf("result" to result.toJSONObject(), "access_token" to (if (accessToken != null) "<redacted>" else null)))

            ThreadHelper.runOnUiThread { listener(result, accessToken) }
        }
    }

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.putIgnoreException(key = ProviderTypeKey, value = providerType)
        jsonObject.putIgnoreException(key = RefreshTokenKey, value = refreshToken)
        jsonObject.putIgnoreException(key = EmailKey, value = email)
        jsonObject.putIgnoreException(key = MemberNumberKey, value = memberNumber)

        return jsonObject
    }

    // Histories are identified by provider type and member number only.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (LoginHistory::class.java != other?.javaClass) {
            return false
        }

        other as LoginHistory
        if (providerType != other.providerType) {
            return false
        }
        if (memberNumber != other.memberNumber) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Mixes only the two fields that equals compares, keeping equal histories on equal hashes.
        // For example, providerType 2 with a null memberNumber gives 2 * 31 + 0 = 62.
        return providerType * 31 + (memberNumber?.hashCode() ?: 0)
    }
}
