/*
 * Models a signed-in member parsed from a JSON object, keeps that object for storage, and drives
 * provider linking and game-profile changes. The JSON constructor, from and getUserFromStorage all
 * go through updateFromJson, and the two factories turn a JSONException into null. Each of the two
 * link methods traces the call and then starts the provider's login with a result handler. That
 * handler is given a local callback, which logs the outcome, records a User.link event and posts
 * the listener to the UI thread. setGameProfile swaps the profile, saves or deletes it, and copies
 * its character and world into both the Log and Logger user info.
 */
package com.fenvozo.member.auth

import android.app.Activity
import android.content.Context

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
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import com.fenvozo.member.auth.termsofservice.TermsOfService
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate", "SpellCheckingInspection", "unused")
class User {
    private val tag = "MemberUser"

    companion object {
        /**
         * Records a User.link event. The provider code fills both provider and join_method, and
         * each nullable argument is written only when it is non-null, so an absent value leaves
         * its key out instead of storing null.
         */
        private fun addLogEvent(
            context: Context,
            result: Result,
            provider: String,
            listType: String?,
            loginEnvironment: String?,
            userInfoReason: String?
        ) {
            val eventData = JSONObject()
            eventData.putIgnoreException("result", result.toJSONObject())
            eventData.putIgnoreException("provider", provider)
            eventData.putIgnoreException("join_method", provider)
            listType?.let { eventData.putIgnoreException("list", it) }
            loginEnvironment?.let { eventData.putIgnoreException("login_environment", it) }
            userInfoReason?.let { eventData.putIgnoreException("userinfo_reason", it) }
            Log.add(context, LogEvent("User.link", null, null, null, eventData, null, false))
        }

        internal fun deleteFromStorage(context: Context) {
            AuthHelper.deleteFromStorage(context, "user")
        }

        /**
         * Returns null when the string is not JSON or a required key is missing or mistyped. The
         * getString, getLong and getBoolean calls in updateFromJson throw JSONException in those
         * cases.
         */
        fun from(jsonString: String): User? {
            return try {
                User(JSONObject(jsonString))
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * Returns null both when nothing is stored under the user key and when the stored text
         * fails to parse under the same rules as from.
         */
        internal fun getUserFromStorage(context: Context): User? {
            val json = AuthHelper.loadFromStorage(context, "user", null) ?: return null
            return try {
                User(JSONObject(json))
            } catch (e: JSONException) {
                null
            }
        }
    }

    /**
     * These tokens are never read from or written to JSON. doLink sends token in the gateway
     * headers and refreshToken in the request body.
     */
    internal var token = ""
    internal var refreshToken = ""

    /**
     * This stays unset after the no-argument constructor. Reading userId or providerUsers before
     * updateFromJson or the two-argument constructor throws UninitializedPropertyAccessException,
     * and that includes reads through isGuest, equals, hashCode and toJSONObject.
     */
    private lateinit var _userId: String
    val userId: String
        get() = _userId
    var memberNumber: Long = 0
        private set
    private lateinit var _providerUsers: List<ProviderUser>
    val providerUsers: List<ProviderUser>
        get() = _providerUsers
    var nationality = ""
        private set
    var gameProfile: GameProfile? = null
        private set
    var verifiedAge = false
        private set

    // check the user identity
    var verifiedIdentity = false
        private set

    // check the user device
    var verifiedDevice: Boolean = true
        private set

    /**
     * Holds the last object given to updateFromJson, and saveAtStorage writes exactly that object.
     * It must have been set before saveAtStorage runs, and later changes to properties such as
     * gameProfile are not copied into it.
     */
    private lateinit var _jsonObject: JSONObject

    internal var accessTokenChangedListener: ((JSONObject) -> Unit)? = null

    // to check guest
    val isGuest: Boolean
        get() = providerUsers.isEmpty()

    internal constructor()

    internal constructor(userId: String, providerUsers: List<ProviderUser>) {
        this._userId = userId
        this._providerUsers = providerUsers
    }

    internal constructor(jsonObject: JSONObject) {
        updateFromJson(jsonObject)
    }

    /**
     * Fields are assigned in order. A JSONException from a later getter, such as a missing
     * nationality, therefore leaves _userId, memberNumber and the provider list already
     * overwritten. Optional keys are read through has or opt checks.
     */
    internal fun updateFromJson(jsonObject: JSONObject) {
        this._jsonObject = jsonObject
        _userId = jsonObject.getString("userId")
        memberNumber = jsonObject.getLong("memberNumber")
        val providerUsers = mutableListOf<ProviderUser>()
        if (jsonObject.has("providerUsers")) {
            val jProviderUsers = jsonObject.getJSONArray("providerUsers")
            for (i in 0 until jProviderUsers.length()) {
                val jProviderUser = jProviderUsers.getJSONObject(i)
                // Each entry is reparsed from its string form. An entry for which
                // ProviderUser.from returns null is dropped instead of failing the whole user, and
                // if every entry is dropped the user counts as a guest.
                val providerUser = ProviderUser.from(jProviderUser.toString())
                providerUser?.let { providerUsers.add(it) }
            }
        }
        this._providerUsers = providerUsers
        // The profile is replaced only when the key is present, so an update without gameProfile
        // keeps the previous profile.
        if (jsonObject.has("gameProfile")) {
            this.gameProfile = GameProfile.from(jsonObject.get("gameProfile").toString())
        }
        this.nationality = jsonObject.getString("nationality")
        verifiedIdentity = jsonObject.getBoolean("verifiedIdentity")
        verifiedAge = jsonObject.optBoolean("verifiedAge", false)
        verifiedDevice = jsonObject.optBoolean("verifiedDevice", true)
    }

    /**
     * Compares only the eight parsed fields. Tokens, the stored JSON and the listeners are
     * ignored, and hashCode combines the same eight fields, with Kotlin's nullable hashCode giving
     * 0 for a null gameProfile.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as User

        if (memberNumber != other.memberNumber) return false
        if (userId != other.userId) return false
        if (providerUsers != other.providerUsers) return false
        if (gameProfile != other.gameProfile) return false
        if (verifiedIdentity != other.verifiedIdentity) return false
        if (verifiedAge != other.verifiedAge) return false
        if (verifiedDevice != other.verifiedDevice) return false
        if (nationality != other.nationality) return false

        return true
    }

    override fun hashCode(): Int {
        var result = memberNumber.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + providerUsers.hashCode()
        result = 31 * result + gameProfile.hashCode()
        result = 31 * result + verifiedIdentity.hashCode()
        result = 31 * result + verifiedAge.hashCode()
        result = 31 * result + verifiedDevice.hashCode()
        result = 31 * result + nationality.hashCode()
        return result
    }

    /**
     * ProviderLoginResultHandler receives this user and the local callback. When the handler
     * invokes that callback, it traces the outcome, records a User.link event with no list type
     * and then delivers the result.
     */
    fun link(activity: Activity, provider: Provider, listener: (Result) -> Unit) {
        activity.let { activity ->
            fun callback(result: Result, loginEnvironment: String?, reason: String?) {
                Logger.trace(
                    LogLevel.INFO,
                    "${tag}.link",
                    logTagList(LogTag.CALLBACK),
                    mapOf(
                        "result" to result.toJSONObject(),
                        "login_environment" to loginEnvironment,
                        "user_info_reason" to reason
                    )
                )
                addLogEvent(
                    activity.applicationContext,
                    result,
                    provider.providerCode,
                    null,
                    loginEnvironment,
                    reason
                )
                // The listener is not called directly. It is wrapped in a ResultDeliveryTask and
                // posted through ThreadHelper.runOnUiThread.
                ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
            }

            Logger.trace(
                LogLevel.INFO,
                "${tag}.link",
                logTagList(LogTag.CALL),
                mapOf(
                    "activity" to activity,
                    "provider_code" to provider.providerCode
                )
            )

            provider.login(
                activity,
                ProviderLoginResultHandler(provider, this, activity, ::callback)
            )
        }
    }

    /**
     * Reads and writes the backing field directly, which bypasses the storage, logging, listener
     * rewiring and change notification done by setGameProfile.
     */
    internal var savedGameProfile: GameProfile?
        get() {
            return gameProfile
        }
        set(value) {
            gameProfile = value
        }

    internal fun saveAtStorage(context: Context) {
        AuthHelper.saveAtStorage(context, "user", _jsonObject.toString())
    }

    // for updating gameProfile
    internal var gameProfileChangedListener: (() -> Unit)? = null

    /**
     * The listener is cleared from the old profile before the swap, so that profile no longer
     * holds a UserPropertiesChangedListener tied to this user. Only the new profile gets a fresh
     * one.
     */
    fun setGameProfile(context: Context, gameProfile: GameProfile?) {
        Logger.trace(
            name = "${tag}.setGameProfile",
            data = mapOf("context" to context, "game_profile" to gameProfile?.toJSONObject())
        )
        val oldGameProfile = this.gameProfile
        oldGameProfile?.propertiesChangedListener = null
        this.gameProfile = gameProfile

        val eventData = JSONObject()
        gameProfile?.let { eventData.putIgnoreException("gameProfile", it.toJSONObject()) }
        Log.add(
            context,
            LogEvent("User.gameProfile", null, null, null, eventData, null, false)
        )

        // A null profile deletes the stored profile. Otherwise the new profile is saved, after its
        // listener has been attached.
        if (gameProfile == null) {
            GameProfile.deleteFromStorage(context)
        } else {
            gameProfile.propertiesChangedListener =
                UserPropertiesChangedListener(gameProfile, this)
            gameProfile.saveAtStorage(context)
        }

        Logger.trace(
            name = "${tag}.setLogUserInfo",
            data = mapOf("context" to context, "game_profile" to gameProfile?.toJSONObject())
        )
        // Each key is removed when its value is null instead of being left stale. For example, a
        // profile with a character number but no world writes character_no and drops world_id.
        val logUserInfo = Log.getUserInfo(context)
        if (gameProfile == null) {
            logUserInfo.remove("character_no")
            logUserInfo.remove("world_id")
        } else {
            if (gameProfile.characterNumber == null) {
                logUserInfo.remove("character_no")
            } else {
                logUserInfo.putIgnoreException("character_no", gameProfile.characterNumber)
            }

            if (gameProfile.world == null) {
                logUserInfo.remove("world_id")
            } else {
                logUserInfo.putIgnoreException("world_id", gameProfile.world)
            }
        }
        Log.setUserInfo(context, logUserInfo)
        // Logger's user info is built from an empty object, so absent values simply don't appear.
        // The character number goes through toLong() before being written as a string.
        val loggerUserInfo = JSONObject()
        gameProfile?.characterNumber?.let {
            loggerUserInfo.putIgnoreException("character_no", it.toLong().toString())
        }
        gameProfile?.world?.let { loggerUserInfo.putIgnoreException("world_id", it) }
        Logger.setUserInfo(loggerUserInfo)

        // Fired last, after storage and both user-info stores reflect the new profile.
        gameProfileChangedListener?.invoke()
    }

    /**
     * Writes the keys that updateFromJson reads, leaving out gameProfile when it is null. Tokens,
     * listeners and the stored JSON object are not included.
     */
    fun toJSONObject(): JSONObject {
        val jGameUser = JSONObject()
        jGameUser.putIgnoreException("memberNumber", memberNumber)
        jGameUser.putIgnoreException("userId", userId)
        val jProviders = JSONArray()
        for (providerUser in providerUsers) {
            jProviders.put(providerUser.toJSONObject())
        }
        jGameUser.putIgnoreException("providerUsers", jProviders)
        gameProfile?.let { jGameUser.putIgnoreException("gameProfile", it.toJSONObject()) }
        jGameUser.putIgnoreException("nationality", nationality)
        jGameUser.putIgnoreException("verifiedIdentity", verifiedIdentity)
        jGameUser.putIgnoreException("verifiedAge", verifiedAge)
        jGameUser.putIgnoreException("verifiedDevice", verifiedDevice)
        return jGameUser
    }

    override fun toString(): String {
        return "User(memberNumber=$memberNumber, userId='$userId', providerUsers=$providerUsers, gameProfile=$gameProfile, nationality='$nationality', verifiedIdentity=$verifiedIdentity, verifiedAge=$verifiedAge, verifiedDevice=$verifiedDevice)"
    }

    /**
     * Follows the same flow as the other link method, with three differences. The login goes
     * through ProviderJoinResultHandler carrying the chosen terms, the event's list is tagged
     * TermsOfService, and only each term's sequence value is traced.
     */
    fun link(
        activity: Activity,
        provider: Provider,
        list: MutableList<TermsOfServiceData>,
        listener: (Result) -> Unit
    ) {
        fun callback(result: Result, loginEnvironment: String?, reason: String?) {
            Logger.trace(
                LogLevel.INFO,
                "${tag}.link",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "login_environment" to loginEnvironment,
                    "user_info_reason" to reason
                )
            )

            addLogEvent(
                activity.applicationContext,
                result,
                provider.providerCode,
                "TermsOfService",
                loginEnvironment,
                reason
            )
            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        Logger.trace(
            LogLevel.INFO,
            "${tag}.link",
            logTagList(LogTag.CALL),
            mapOf(
                "activity" to activity,
                "provider_code" to provider.providerCode,
                "terms_of_service_list" to list.map { it.sequence }
            )
        )

        provider.login(
            activity,
            ProviderJoinResultHandler(
                provider,
                this,
                activity,
                ::callback,
                termsOfService = list
            )
        )
    }

    // Links the provider account to this member through the gateway
    internal fun doLink(
        context: Context,
        providerCode: String,
        accountType: Int,
        params: Map<String, String>,
        accessToken: String,
        listener: (Result) -> Unit
    ) {
        // The gateway URL and market game id come from Constants, each with a built-in fallback.
        val gatewayUrl = Constants.get("gateway_url", "https://api.platform.example")
        val marketGameId = Constants.get("market_game_id", "")
        val languageString = Localization.getLanguageString(context)
        val headers = Gateway.makeHeaders(context, token, languageString)
        val body = JSONObject()
        body.putIgnoreException("refresh_token", refreshToken)
        body.putIgnoreException("market_game_id", marketGameId)
        body.putIgnoreException("account_type", accountType)
        body.putIgnoreException("access_token", accessToken)
        // member_id is taken from the user_id entry in params, with an empty fallback. The full
        // params map is also handed to Gateway.link, and LinkRequestCallback gets this user and
        // the listener to report the outcome.
        body.putIgnoreException("member_id", params["user_id"] ?: "")
        body.putIgnoreException("link_type", "OLD")
        Gateway.link(
            gatewayUrl,
            providerCode,
            headers,
            body,
            params,
            LinkRequestCallback(this, context, listener)
        )
    }

    /**
     * The listener has the same function type that RegisterTermsCallback implements. It is wrapped
     * in TermsOfServiceForRegisterCallback before being handed to TermsOfService.fetchForRegister.
     */
    internal fun getTermsOfServiceDataListForRegister(
        context: Context,
        listener: (Result, MutableList<TermsOfServiceData>) -> Unit
    ) {
        TermsOfService.fetchForRegister(context, TermsOfServiceForRegisterCallback(listener))
    }
}
