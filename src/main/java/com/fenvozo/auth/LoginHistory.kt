/*
 * Stores one saved sign-in record and restores a session from it. Records are turned into JSON by
 * toJSONObject and read back by from, and both use the same key constants. login chooses a path by
 * Constants.enableGUID. With it, loginInternal refreshes an AccessToken from the stored refresh
 * token, the result is logged and traced, and the listener runs on the UI thread. Without it, the
 * record is serialized and handed to the member module's LoginHistory, whose token is rewrapped as
 * an AccessToken. Equality and hashing use only the provider type and member number.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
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

data class LoginHistory(
    val providerType: Int,
    val refreshToken: String?=null,
    val email: String?=null,
    val memberNumber: Long?=null,
    val isMain: Boolean,
) {
    private val tag = "LoginHistory"

    companion object {
        private const val ProviderTypeKey = "providerType"
        private const val RefreshTokenKey = "refreshToken"
        private const val EmailKey = "email"
        private const val MemberNumberKey = "memberNumber"
        private const val IsMainKey = "isMain"

        /**
         * Returns null when the text is not a JSON object, or when providerType is absent or not
         * an int, since those raise JSONException; the other keys are optional.
         */
        fun from(jsonString: String): LoginHistory? {
            return try {
                val jsonObject = JSONObject(jsonString)

                val providerType = jsonObject.getInt(ProviderTypeKey)
                val refreshToken = if (jsonObject.has(RefreshTokenKey)) jsonObject.getString(RefreshTokenKey) else null
                val email = if (jsonObject.has(EmailKey)) jsonObject.getString(EmailKey) else null
                val memberNumber = if (jsonObject.has(MemberNumberKey)) jsonObject.getLong(MemberNumberKey) else null
                // A record with no isMain key is treated as the main one.
                val isMain = if (jsonObject.has(IsMainKey)) jsonObject.getBoolean(IsMainKey) else true

                LoginHistory(
                    providerType = providerType,
                    refreshToken = refreshToken,
                    email = email,
                    memberNumber = memberNumber,
                    isMain = isMain
                )
            } catch (e: JSONException) {
                null
            }
        }
    }

    /**
     * Logs the login outcome as a LogEvent named LoginHistory.login, carrying only the result
     * object under the key result.
     */
    private fun addLogEvent(context: Context, result: Result) {
        val value = JSONObject().apply {
            this.putIgnoreException("result", result.toJSONObject())
        }

        Log.add(
            context = context,
            LogEvent(
                "LoginHistory.login",
                null,
                null,
                null,
                value,
                null,
                false
            )
        )
    }

    /**
     * Writes the same key constants that from reads, so the output can be parsed back into an
     * equal record.
     */
    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.putIgnoreException(ProviderTypeKey, providerType)
        jsonObject.putIgnoreException(RefreshTokenKey, refreshToken)
        jsonObject.putIgnoreException(EmailKey, email)
        jsonObject.putIgnoreException(MemberNumberKey, memberNumber)
        jsonObject.putIgnoreException(IsMainKey, isMain)
        return jsonObject
    }

    fun login(context: Context, listener: ((result: Result, token: AccessToken?) -> Unit)) {
        if (Constants.enableGUID) {
            Logger.trace(
                LogLevel.INFO,
                "$tag.login",
                logTagList(LogTag.CALL),
                mapOf("context" to context)
            )
            loginInternal(context) { result, token ->
                addLogEvent(context, result)
                Logger.trace(
                    LogLevel.INFO,
                    "$tag.login",
                    logTagList(LogTag.CALLBACK),
                   mapOf(
                       "result" to result.toJSONObject(),
                       "access_token" to token?.toJSONObject()
                   )
                )
                // Only this branch posts the callback through ThreadHelper.runOnUiThread, after
                // the log event and the callback trace.
                ThreadHelper.runOnUiThread {
                    listener(result, token)
                }
            }
        } else {
            // Without GUID support, the login is delegated to the member module's login history
            this.toJSONObject().toString()
                .let { jsonString ->
                    com.fenvozo.member.auth.LoginHistory.from(jsonString)?.login(context) { result, token ->
                        listener(result, token?.run { AccessToken(toJSONObject()) })
                    }
                }
        }
    }

    private fun loginInternal(context: Context, listener: ((result: Result, token: AccessToken?) -> Unit)) {
        // Without a refresh token nothing can be refreshed, so the listener gets
        // Auth.unauthorizedErrorResult at once with no token.
        if (this.refreshToken == null) {
            listener(
                Auth.unauthorizedErrorResult, null
            )
            return
        }

        // The new AccessToken is passed to the listener along with whatever result the refresh
        // reports, not only on success.
        AccessToken().also {
            it.refreshToken = this.refreshToken
            it.refresh(context) { result ->
                listener(result, it)
            }
        }
    }


    /**
     * refreshToken, email and isMain are ignored, so records for the same provider and member
     * compare equal even if their tokens differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoginHistory

        if (providerType != other.providerType) return false
        if (memberNumber != other.memberNumber) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals; for example providerType 2 and a null memberNumber
        // give 31 * 2 + 0 = 62.
        var result = providerType
        result = 31 * result + (memberNumber?.hashCode() ?: 0)
        return result
    }

}
