/*
 * Holds a login access token parsed from a JSON response, and links it to the User it carries so
 * that user and game-profile changes call back into this token. refresh picks between a
 * refresh-token login and a guest re-login, or hands the work to the member auth token when
 * Constants.enableGUID is off. The companion object persists the token, the most recent login type
 * and a short login history through AuthHelper storage. A restored token is rebuilt from stored
 * JSON plus the separately stored User and GameProfile, and its user listeners are re-attached.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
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
    internal var accessTokenChangedListener: (() -> Unit)? = null
    /**
     * Set only by updateFromJSONObject, so saveAtStorage needs one of the JSON-parsing paths to
     * have run first; it holds the response without its "user" key.
     */
    private lateinit var _jsonObject: JSONObject
    internal var expiresIn: Long = 0
    internal var refreshToken: String = ""
    internal var recallToken: String = ""
    var token: String = ""
        private set
    var user: User = User()
        private set

    private val tag = "AccessToken"

    constructor()

    constructor(jsonObject: JSONObject) {
        updateFromJSONObject(jsonObject)
    }

    private fun updateFromJSONObject(jsonObject: JSONObject) {
        this._jsonObject = jsonObject
        // token, refresh_token and expires_in are required and getString/getLong throw
        // JSONException when they are missing, while a missing recall_token becomes an empty
        // string.
        token = jsonObject.getString("token")
        recallToken = jsonObject.optString("recall_token")
        refreshToken = jsonObject.getString("refresh_token")
        expiresIn = jsonObject.getLong("expires_in")

        if (jsonObject.has("user")) {
            var userJson = jsonObject.getJSONObject("user")
            // Removing "user" means the stored token JSON never carries the user, which
            // saveAtStorage persists separately through user.saveAtStorage.
            jsonObject.remove("user")
            user = User(userJson)
            user.token = token
            user.refreshToken = refreshToken
            // These listeners let changes on the user or its game profile reach this token; the
            // same wiring is repeated in addUserListener for users that are not parsed here.
            user.accessTokenChangedListener = TokenChangedListener(this)
            user.gameProfileChangedListener = GameProfileChangedListener(this)
            user.gameProfile?.let {
                it.propertiesChangedListener = GameProfilePropertiesChangedListener(it, user)
            }
        }
    }

    // Re-parses the token while keeping the game profile that was already stored on the user.
    internal fun parseFromJSONObjectAndSetGameProfile(jsonObject: JSONObject?) {
        // updateFromJSONObject may replace user with a fresh User, so the saved game profile is
        // read first and put back on whichever user results.
        val savedGameProfile = user.savedGameProfile
        // A null argument throws NullPointerException before any field changes.
        updateFromJSONObject(jsonObject!!)
        user.savedGameProfile = savedGameProfile
    }

    /**
     * Used after a stored User has been assigned in place of the parsed one, so that it gets the
     * same listeners updateFromJSONObject would attach.
     */
    private fun addUserListener() {
        user.accessTokenChangedListener = TokenChangedListener(this)
        user.gameProfileChangedListener = GameProfileChangedListener(this)
        user.gameProfile?.let { gameProfile ->
            gameProfile.propertiesChangedListener = GameProfilePropertiesChangedListener(gameProfile, user)
        }
    }

    /**
     * Records a "login" event of type "refresh" with an empty provider, carrying the result and
     * the extra parameters Auth derives from it.
     */
    internal fun addLogEvent(context: Context, result: Result) {
        val parameters = JSONObject()
        parameters.putIgnoreException("result", result.toJSONObject())
        parameters.putIgnoreException("provider", "")
        parameters.putIgnoreException("login_type", "refresh")
        val additionalParameters = Auth.getAdditionalParameters(result)
        Log.add(
            context,
            LogEvent("login", null, null, null, parameters, additionalParameters, false),
            AuthLogCallback(true, context)
        )
    }

    /**
     * Compares the same five fields that hashCode mixes, so equal tokens always hash alike; the
     * listener and the raw JSON are ignored.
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

    /**
     * Gives a header pair such as ("Authorization", "bearer abc") for token "abc".
     */
    val tokenHeader: Pair<String, String>
        get() = Pair("Authorization", "bearer $token")

    internal fun hasToken(): Boolean {
        return token.isNotEmpty()
    }

    /**
     * A non-empty recall token is the only sign of this login kind that the code checks.
     */
    internal fun isGooglePlayGamesLogin(): Boolean {
        return recallToken.isNotEmpty()
    }

    /**
     * The listener is wrapped in RefreshCallback, and the network call reports back through
     * RefreshLoginResultCallback built around that wrapper.
     */
    fun refresh(context: Context, listener: ((result: Result) -> Unit)) {
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "AccessToken.refresh", logTagList(LogTag.CALL), mapOf("context" to context))
            val refreshCallback = RefreshCallback(this, context, listener)
            Logger.trace(name = "AccessToken.refreshInternal", data = mapOf("context" to context))
            // A member number of 0 always takes the refresh-token path, even for a guest.
            if (user.memberNumber == 0L) {
                refreshLogin(context, refreshCallback)
            } else if (user.isGuest && !isGooglePlayGamesLogin()) {
                val guestLoginCallback = refreshCallback
                Logger.trace(
                    name = "AccessToken.login",
                    tags = logTagList(LogTag.CALL),
                    data = mapOf("context" to context)
                )

                val signUrl = Constants.get("auth_sign_url", "https://s-api.example")
                val clientId = Constants.get("market_game_id", "")
                val serviceId = Constants.get("service_id", "")

                val root = JSONObject()
                root.putIgnoreException("provider_cd", "GUEST")
                root.putIgnoreException("client_id", clientId)
                root.putIgnoreException("service_id", serviceId)

                val providerData = JSONObject()
                // The guest id comes from GuestProvider's stored data, and deleteFromStorage
                // clears that data through GuestProvider().remove.
                val guestUserId = GuestProvider().restoreForMaintainGuest(context)
                providerData.putIgnoreException("user_id", guestUserId)
                root.putIgnoreException("provider_data", providerData)

                try {
                    // A "gds" constant that is not valid JSON leaves gds_info out of the request
                    // rather than failing the login.
                    val gdsInfo = JSONObject(Constants.get("gds", "{}"))
                    root.putIgnoreException("gds_info", gdsInfo)
                } catch (ignore: JSONException) {
                }

                val deviceInfo = CommonLog.makeDeviceInfo()
                // carrier and runningPlatformType are taken out of the device info before it is
                // sent.
                deviceInfo.remove("carrier")
                deviceInfo.remove("runningPlatformType")
                root.putIgnoreException("device_info", deviceInfo)

                val locale = Localization.getLanguageString(context)
                MegaGateway.login(context, signUrl, root, locale, RefreshLoginResultCallback(this, context, guestLoginCallback))
            } else {
                refreshLogin(context, refreshCallback)
            }
        } else {
            // With GUID mode off, the member auth token does the refresh; if it is null, nothing
            // runs and the listener is never called.
            com.fenvozo.member.auth.Auth.accessToken?.refresh(context, ForwardRefreshCallback(this, listener))
        }
    }

    internal fun saveAtStorage(context: Context) {
        // Stores the response JSON without its user, then the user under its own storage;
        // getAccessTokenFromStorage reads both back.
        AuthHelper.saveAtStorage(context, "accessToken", _jsonObject.toString())
        user.saveAtStorage(context)
    }

    fun toJSONObject(): JSONObject {
        val result = JSONObject()
        result.putIgnoreException("token", token)
        result.putIgnoreException("recall_token", recallToken)
        result.putIgnoreException("refresh_token", refreshToken)
        result.putIgnoreException("expires_in", expiresIn)
        result.putIgnoreException("user", user.toJSONObject())
        return result
    }

    override fun toString(): String {
        return "AccessToken(token='$token', refreshToken='$refreshToken', recallToken='$recallToken', " +
                "expiresIn=$expiresIn, user=$user)"
    }

    companion object {

        @JvmStatic
        fun getRecentLogin(context: Context): Int? {
            return AuthHelper.loadFromStorage(context, "recentLogin", null)?.toIntOrNull()
        }

        @JvmStatic
        fun addRecentLogin(context: Context, type: Int) {
            AuthHelper.saveAtStorage(context, "recentLogin", type.toString())
        }

        // Puts the new entry first and keeps at most three entries in total.
        fun addLoginHistory(context: Context, loginHistory: LoginHistory) {
            val loginHistoryList = getLoginHistories(context)
            val jsonArray = JSONArray().apply { put(loginHistory.toJSONObject()) }
            // Example: with history [A type 2, B type 1, C type 3] and a new E of type 2, A is
            // dropped as the same type, B and C are kept, giving [E, B, C]; a new type-1 entry
            // drops only entries equal to itself.
            for (item in loginHistoryList) {
                if (loginHistory.providerType == 1 && loginHistory != item) {
                    jsonArray.put(item.toJSONObject())
                } else if (loginHistory.providerType != 1
                        && loginHistory.providerType != item.providerType) {
                    jsonArray.put(item.toJSONObject())
                }
                // The new entry counts as one, so the loop stops once three entries are in the
                // array.
                if (jsonArray.length() > 2) {
                    break
                }
            }
            AuthHelper.saveAtStorage(context, "history", jsonArray.toString())
        }

        @JvmStatic
        fun deleteLoginHistories(context: Context, list: List<LoginHistory>) {
            val accountHistory = getLoginHistories(context)
            val jsonOArray = JSONArray().apply {
                accountHistory.forEach { item ->
                    if (list.contains(item).not()) {
                        put(item.toJSONObject())
                    }
                }
            }
            AuthHelper.saveAtStorage(context, "history", jsonOArray.toString())
        }

        @JvmStatic
        fun getLoginHistories(context: Context): List<LoginHistory> {
            // Missing or unparsable history gives an empty list; entries that LoginHistory.from
            // rejects are skipped.
            AuthHelper.loadFromStorage(context, "history", null)?.let { strHistory ->
                try {
                    val loginHistoryList = mutableListOf<LoginHistory>()
                    val jsonArray = JSONArray(strHistory)
                    val count = jsonArray.length()
                    for (i in 0 until count) {
                        LoginHistory.from(jsonArray.getJSONObject(i).toString())?.let {
                            loginHistoryList.add(it)
                        }
                    }
                    return loginHistoryList
                } catch (e: JSONException) {
                }
            }
            return listOf()
        }

        internal fun getAccessTokenFromStorage(context: Context): AccessToken? {
            // Returns null when the token JSON, the stored User or valid JSON is missing.
            val strAccessToken = AuthHelper.loadFromStorage(context, "accessToken", null) ?: return null
            try {
                val savedUser = User.getUserFromStorage(context) ?: return null
                val json = JSONObject(strAccessToken)
                // The stored token is blanked before parsing, so a restored token has hasToken()
                // false and refreshLogin then sends no regist_flag.
                json.putIgnoreException("token", "")
                return AccessToken(json).apply {
                    // The stored User replaces any parsed one and receives the refresh token and
                    // the stored game profile.
                    user = savedUser
                    user.token = token
                    user.refreshToken = refreshToken
                    this.recallToken = recallToken
                    user.savedGameProfile = GameProfile.getGameProfileFromStorage(context)
                    // Attaches the listeners to the stored User assigned above.
                    addUserListener()
                }
            } catch (e: JSONException) {
            }
            return null
        }

        internal fun deleteFromStorage(context: Context) {
            // Clears the guest data, the token, the user and the game profile together, covering
            // each part that getAccessTokenFromStorage reads back.
            GuestProvider().remove(context)
            AuthHelper.deleteFromStorage(context, "accessToken")
            User.deleteFromStorage(context)
            GameProfile.deleteFromStorage(context)
        }
    }

    /**
     * Sends the refresh token with client, service, gds and device info to the sign URL and
     * reports through RefreshLoginResultCallback.
     */
    private fun refreshLogin(context: Context, callback: ((result: Result) -> Unit)) {
        Logger.trace(
            name = "AccessToken.refreshLogin",
            tags = logTagList(LogTag.CALL),
            data = mapOf("context" to context)
        )
        val signUrl = Constants.get("auth_sign_url", "https://s-api.example")
        val clientId = Constants.get("market_game_id", "")
        val serviceId = Constants.get("service_id", "")

        val root = JSONObject()
        root.putIgnoreException("refresh_token", refreshToken)
        root.putIgnoreException("client_id", clientId)
        root.putIgnoreException("service_id", serviceId)

        try {
            val gdsInfo = JSONObject(Constants.get("gds", "{}"))
            root.putIgnoreException("gds_info", gdsInfo)
        } catch (ignore: JSONException) {
        }

        val deviceInfo = CommonLog.makeDeviceInfo()
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")
        root.putIgnoreException("device_info", deviceInfo)

        // regist_flag "1" is sent only while a non-empty token is held.
        if (hasToken()) {
            root.putIgnoreException("regist_flag", "1")
        }

        val locale = Localization.getLanguageString(context)
        MegaGateway.refreshLogin(context, signUrl, root, locale, RefreshLoginResultCallback(this, context, callback))
    }
}
