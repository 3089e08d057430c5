/*
 * Holds a member's session credentials parsed from the auth server's JSON, ties them to the User
 * they carry, and saves them locally. parseJsonObject fills the fields, splits the nested user
 * entry into a User and installs change listeners that refer back to this token. refresh and
 * doAuthRefresh call the gateway; on success they re-parse the reply into this same instance, keep
 * the user's saved game profile and invoke accessTokenChangedListener. The companion restores a
 * token from storage, builds the fields every gateway request shares, and keeps a short login
 * history.
 */
package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.auth.AuthLogCallback
import com.fenvozo.auth.ResultDeliveryTask
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.CommonLog
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AccessToken {
    private val tag = "MemberAccessToken"

    /**
     * Last JSON given to parseJsonObject, minus its user entry; saveAtStorage writes it out, so a
     * parse must happen before any save.
     */
    private lateinit var _jsonObject: JSONObject

    var token: String = ""
        private set
    var user: User = User()
        private set
    /**
     * The login-type check below keys on this being non-empty, and doAuthRefresh writes it into
     * the server reply so that re-parsing keeps it.
     */
    internal var recallToken: String = ""
    internal var refreshToken: String = ""
    internal var expiresIn: Long = 0

    internal var accessTokenChangedListener: (() -> Unit)? = null

    constructor() {}

    constructor(jsonObject: JSONObject) {
        parseJsonObject(jsonObject)
    }

    /**
     * Compares the five credential fields and the user; listeners and the kept JSON are ignored,
     * matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AccessToken

        if (token != other.token) return false
        if (user != other.user) return false
        if (recallToken != other.recallToken) return false
        if (refreshToken != other.refreshToken) return false
        if (expiresIn != other.expiresIn) return false

        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + user.hashCode()
        result = 31 * result + recallToken.hashCode()
        result = 31 * result + refreshToken.hashCode()
        result = 31 * result + expiresIn.hashCode()
        return result
    }

    override fun toString(): String {
        return "AccessToken(token='$token', refreshToken='$refreshToken', recallToken='$recallToken', expiresIn=$expiresIn, user=$user)"
    }

    fun parseJsonObject(jsonObject: JSONObject) {
        this._jsonObject = jsonObject

        // token, refresh_token and expires_in are required and throw JSONException when absent; a
        // missing recall_token becomes an empty string.
        token = jsonObject.getString("token")
        recallToken = jsonObject.optString("recall_token")
        refreshToken = jsonObject.getString("refresh_token")
        expiresIn = jsonObject.getLong("expires_in")

        if (jsonObject.has("user")) {
            val userObject = jsonObject.getJSONObject("user")
            // This mutates the caller's object, so the stored token JSON never holds the user; the
            // User is saved separately by saveAtStorage.
            jsonObject.remove("user")
            user = User(userObject)
            // The new User gets copies of the credentials and listeners bound to this token,
            // replacing any earlier User and its listeners.
            user.token = token
            user.refreshToken = refreshToken
            user.accessTokenChangedListener = AccessTokenChangedListener(this)
            user.gameProfileChangedListener = GameProfileChangedListener(this)
            val gameProfile = user.gameProfile
            if (gameProfile != null) {
                gameProfile.propertiesChangedListener = UserPropertiesChangedListener(gameProfile, user)
            }
        }
    }

    fun getTokenHeader(): Pair<String, String> {
        // For token abc this yields the pair Authorization and "bearer abc".
        return Pair("Authorization", "bearer $token")
    }

    internal fun hasToken(): Boolean = token.isNotEmpty()

    internal fun isGooglePlayGamesLogin(): Boolean = recallToken.isNotEmpty()

    fun refresh(context: Context, listener: (Result) -> Unit) {
        val caller = "${tag}.refresh"
        Logger.trace(LogLevel.INFO, caller, logTagList(LogTag.CALL), mapOf("context" to context))

        // Runs once the gateway answers: logs a login event of type refresh, then hands the result
        // to the caller on the UI thread.
        val callback: (Result) -> Unit = { result ->
            Logger.trace(LogLevel.INFO, caller, logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            val logObject = JSONObject()
            logObject.putIgnoreException("result", result.toJSONObject())
            logObject.putIgnoreException("provider", "")
            logObject.putIgnoreException("login_type", "refresh")
            Log.add(
                context = context,
                event = LogEvent(
                    name = "login",
                    parameters = logObject,
                    additionalParameters = Auth.getAdditionalParameters(result),
                    isCustomAction = false
                ),
                listener = AuthLogCallback(true, context)
            )

            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))

        }

        Logger.trace(name = "$tag.refreshInternal", data = mapOf("context" to context))

        // Member number 0 and non-guest members go straight to a refresh; guests are signed in
        // again with provider SG and their member number instead.
        if (user.memberNumber == 0L) {
            doAuthRefresh(context, callback)
        } else if (user.isGuest) {
            val signCallback = callback
            val signCaller = "${tag}.doAuthSign"
            Logger.trace(name = signCaller, tags = logTagList(LogTag.CALL), data = mapOf("context" to context))

            val from = JSONObject()

            MegaGateway.authSignIn(
                context = context,
                serverUrl = Constants.get("auth_sign_url", "https://gateway.service.example"),
                requestBody = buildCommonParams().apply {
                    putIgnoreException(
                        "provider_cd",
                        "SG"
                    )
                    putIgnoreException(
                        "provider_data",
                        from.apply {
                            putIgnoreException("user_id", user.memberNumber.toString())
                        })
                },
                language = Localization.getLanguageString(context),
                headers = Gateway.makeHeaders(context),
                listener = AuthSignInCallback(this, context, signCallback)
            )
        } else {
            doAuthRefresh(context, callback)
        }
    }

    internal fun saveAtStorage(context: Context) {
        // Throws if _jsonObject was never set, since it is lateinit.
        AuthHelper.saveAtStorage(context, "accessToken", _jsonObject.toString())
        user.saveAtStorage(context)
    }

    fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            putIgnoreException("token", token)
            putIgnoreException("recall_token", recallToken)
            putIgnoreException("refresh_token", refreshToken)
            putIgnoreException("expires_in", expiresIn)
            putIgnoreException("user", user.toJSONObject())
        }
    }

    fun doAuthRefresh(context: Context, listener: (Result) -> Unit) {
        val caller = "$tag.doAuthRefresh"

        Logger.trace(name = caller, tags = logTagList(LogTag.CALL), data = mapOf("context" to context))

        MegaGateway.authRefresh(
            context = context,
            serverUrl = Constants.get("auth_sign_url", "https://gateway.service.example"),
            requestBody = buildCommonParams().apply {
                // regist_flag 1 is sent only while a token is held, which is not the case right
                // after getAccessTokenFromStorage blanks it.
                putIgnoreException("refresh_token", refreshToken)
                if (hasToken()) {
                    putIgnoreException("regist_flag", "1")
                }
            },
            language = Localization.getLanguageString(context)
        ) { result, jsonObject ->
            Logger.trace(
                name = caller, tags = logTagList(LogTag.CALLBACK), data = mapOf(
                    "result" to result.toJSONObject()
                )
            )

            if (result.isSuccessful()) {
                // The current recall token is written into the reply so the parse below keeps it
                // instead of taking whatever the reply holds.
                jsonObject?.putIgnoreException("recall_token", recallToken)
                // Parsing re-creates the user, so the saved game profile is carried over
                val savedGameProfile = user.savedGameProfile
                // A successful result is assumed to come with a body; listeners run only after the
                // new token and user are in place.
                parseJsonObject(jsonObject!!)
                user.savedGameProfile = savedGameProfile
                accessTokenChangedListener?.invoke()
                Auth.runTokenRefreshTimer(context)
            }
            // Called for both success and failure, so the caller always gets an answer.
            listener(result)
        }
    }

    companion object {
        internal fun getAccessTokenFromStorage(context: Context): AccessToken? {
            // Returns null when the stored token or the stored user is missing, or when the stored
            // token JSON is malformed.
            val accessToken = AuthHelper.loadFromStorage(context, "accessToken", null)
            if (accessToken != null) {
                try {
                    val user = User.getUserFromStorage(context)
                    if (user != null) {
                        // The stored token is blanked, so hasToken() is false until a refresh
                        // supplies one, and the stored User replaces the one parsed from JSON.
                        return AccessToken(JSONObject(accessToken).apply { putIgnoreException("token", "") }).apply {
                            this.user = user
                            this.user.token = this.token
                            this.user.refreshToken = this.refreshToken
                            this.recallToken = this.recallToken
                            // The saved game profile comes from its own storage entry, not from
                            // the token JSON.
                            this.user.savedGameProfile = GameProfile.getGameProfileFromStorage(context)
                            this.user.accessTokenChangedListener = AccessTokenChangedListener(this)
                            this.user.gameProfileChangedListener = GameProfileChangedListener(this)
                            val gameProfile = this.user.gameProfile
                            if (gameProfile != null) {
                                gameProfile.propertiesChangedListener = UserPropertiesChangedListener(gameProfile, user)
                            }
                        }
                    }
                } catch (e: JSONException) {
                }
            }
            return null
        }

        @JvmStatic
        private fun buildCommonParams(): JSONObject {
            return JSONObject().apply {
                // Missing client and service ids are sent as empty strings; carrier and running
                // platform type are dropped from the device info.
                putIgnoreException("client_id", Constants.get("client_id", ""))
                putIgnoreException("service_id", Constants.get("service_id", ""))
                putIgnoreException(
                    "device_info",
                    CommonLog.makeDeviceInfo()
                        .apply {
                            remove("carrier")
                            remove("runningPlatformType")
                        }
                )
                try {
                    // A malformed gds setting is skipped, leaving gds_info out of the request.
                    putIgnoreException("gds_info", JSONObject(Constants.get("gds", "{}")))
                } catch (e: JSONException) {
                }
            }
        }

        fun addLoginHistory(context: Context, loginHistory: LoginHistory) {
            // The newest entry goes first, stored entries equal to it are dropped, and the list is
            // capped at three: with stored A, B, C, adding N saves N, A, B.
            val histories = getLoginHistories(context)
            val array = JSONArray()
            array.put(loginHistory.toJSONObject())
            loop@ for (history in histories) {
                if (loginHistory != history) {
                    array.put(history.toJSONObject())
                }
                if (array.length() > 2) {
                    break@loop
                }
            }

            AuthHelper.saveAtStorage(context, "history", array.toString())
        }

        internal fun deleteFromStorage(context: Context) {
            // Clears the token, user and game profile but leaves the login history.
            AuthHelper.deleteFromStorage(context, "accessToken")
            User.deleteFromStorage(context)
            GameProfile.deleteFromStorage(context)
        }

        @JvmStatic
        fun deleteLoginHistories(context: Context, list: List<LoginHistory>) {
            // Keeps the stored order and drops every entry equal to any in list; the history is
            // rewritten even when nothing matched.
            val histories = getLoginHistories(context)
            val array = JSONArray()
            histories.forEach {
                if (!list.contains(it)) {
                    array.put(it.toJSONObject())
                }
            }

            AuthHelper.saveAtStorage(context, "history", array.toString())
        }

        @JvmStatic
        fun getLoginHistories(context: Context): List<LoginHistory> {
            // No stored history gives an empty list; entries LoginHistory.from rejects are
            // skipped, and malformed JSON empties the whole result.
            val history = AuthHelper.loadFromStorage(context, "history", null) ?: return emptyList()
            try {
                return mutableListOf<LoginHistory>()
                    .apply {
                        JSONArray(history).apply {
                            for (i in 0 until length()) {
                                LoginHistory.from(getJSONObject(i).toString())?.also {
                                    add(it)
                                }
                            }
                        }
                    }
            } catch (e: JSONException) {
                return emptyList()
            }
        }
    }
}
