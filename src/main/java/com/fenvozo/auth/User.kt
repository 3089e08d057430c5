/*
 * Holds a member's account data (member number, user id, linked provider accounts, game profile
 * and verification flags) and runs linking and unlinking of provider accounts. A User is filled
 * from JSON by loadFromJSON, which from and getUserFromStorage also use, and toJSONObject writes
 * the same keys back. The link overloads and setGameProfile check Constants.getEnableGUID(): when
 * it is on, they work here through provider login, MegaGateway requests and local storage, and
 * when it is off, they hand the call to the member module's current access-token user. The gateway
 * requests all build their bodies with buildRequestBody and send the token field in their headers,
 * and each link or unlink result is logged by addLogEvent before the caller's listener runs on the
 * UI thread.
 */
package com.fenvozo.auth

import android.app.Activity
import android.content.Context
import com.fenvozo.auth.termsofservice.TermsOfService
import com.fenvozo.auth.termsofservice.TermsOfServiceData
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

class User() {

    private val logTag: String = "User"

    /**
     * Zero until loadFromJSON runs, so a User built from the userId/providerUsers constructor
     * keeps memberNumber 0.
     */
    var memberNumber: Long = 0
        private set
    lateinit var userId: String
        private set
    lateinit var providerUsers: List<ProviderUser>
        private set

    /**
     * Backing field for gameProfile; setGameProfile and loadFromJSON are the only writers in this
     * class, and the public gameProfile getter returns it as is.
     */
    internal var savedGameProfile: GameProfile? = null

    val gameProfile: GameProfile?
        get() = savedGameProfile

    var nationality: String = ""
        private set
    var verifiedIdentity = false
        private set
    var verifiedAge = false
        private set
    /**
     * Defaults to true here and in loadFromJSON's optBoolean, so a missing verifiedDevice key
     * reads as verified.
     */
    var verifiedDevice = true
        private set
    var deviceRegistrationPolicy = false
        private set

    private lateinit var jsonObject: JSONObject

    internal var accessTokenChangedListener: ((accessTokenObject: JSONObject) -> Unit)? = null
    internal var gameProfileChangedListener: (() -> Unit)? = null

    /**
     * Passed to Gateway.makeHeaders for every linkGameChannel, linkGameMember and unlink request;
     * it starts empty until set elsewhere in the module.
     */
    internal var token = ""
    internal var refreshToken = ""

    constructor(userId: String, providerUsers: List<ProviderUser>) : this() {
        this.userId = userId
        this.providerUsers = providerUsers
    }

    constructor(jsonObject: JSONObject) : this() {
        loadFromJSON(jsonObject)
    }

    /**
     * userId, memberNumber, nationality and verifiedIdentity use get*, so a missing or wrongly
     * typed key throws JSONException, while the other flags fall back to defaults. Fields are
     * assigned in order, so a throw part-way leaves the earlier fields already updated. The JSON
     * object itself is kept for saveAtStorage.
     */
    internal fun loadFromJSON(jsonObject: JSONObject) {
        this.jsonObject = jsonObject
        userId = jsonObject.getString("userId")
        memberNumber = jsonObject.getLong("memberNumber")
        val list = mutableListOf<ProviderUser>()
        if (jsonObject.has("providerUsers")) {
            val providerUsersArray = jsonObject.getJSONArray("providerUsers")
            // Each entry is round-tripped through its string form into ProviderUser.from, and
            // entries for which from returns null are skipped, so the list can be shorter than the
            // array.
            for (i in 0 until providerUsersArray.length()) {
                val providerUserObject = providerUsersArray.getJSONObject(i)
                val str = providerUserObject.toString()
                ProviderUser.from(str)?.let {
                    list.add(it)
                }
            }
        }
        providerUsers = list
        // gameProfile is only overwritten when the key is present, so reloading from JSON without
        // it keeps the previous profile.
        if (jsonObject.has("gameProfile")) {
            savedGameProfile = GameProfile.from(jsonObject.get("gameProfile").toString())
        }
        nationality = jsonObject.getString("nationality")
        verifiedIdentity = jsonObject.getBoolean("verifiedIdentity")
        verifiedAge = jsonObject.optBoolean("verifiedAge", false)
        verifiedDevice = jsonObject.optBoolean("verifiedDevice", true)
        deviceRegistrationPolicy = jsonObject.optBoolean("deviceRegistrationPolicy", false)
    }

    /**
     * Compares every data field, including gameProfile, but not token, refreshToken or the
     * listeners, so two Users with different tokens are still equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as User

        if (memberNumber != other.memberNumber) return false
        if (userId != other.userId) return false
        if (providerUsers != other.providerUsers) return false
        if (gameProfile != other.gameProfile) return false
        if (verifiedIdentity != other.verifiedIdentity) return false
        if (verifiedAge != other.verifiedAge) return false
        if (verifiedDevice != other.verifiedDevice) return false
        if (deviceRegistrationPolicy != other.deviceRegistrationPolicy) return false
        if (nationality != other.nationality) return false

        return true
    }

    /**
     * Uses the same fields as equals, combined with the usual 31 multiplier. Because it reads
     * gameProfile, the hash changes after setGameProfile, so a User should not be mutated while it
     * is a key in a hash-based collection.
     */
    override fun hashCode(): Int {
        var result = memberNumber.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + providerUsers.hashCode()
        result = 31 * result + (gameProfile?.hashCode() ?: 0)
        result = 31 * result + verifiedIdentity.hashCode()
        result = 31 * result + verifiedAge.hashCode()
        result = 31 * result + verifiedDevice.hashCode()
        result = 31 * result + deviceRegistrationPolicy.hashCode()
        result = 31 * result + nationality.hashCode()
        return result
    }

    /**
     * The property getter and isGuest() would both compile to a JVM method named isGuest, so the
     * getter is renamed to avoid the clash.
     */
    @get:JvmName("isGuestValue")
    val isGuest: Boolean get() = isGuest()

    /**
     * A user with no linked provider accounts counts as a guest; for example, an empty
     * providerUsers gives true.
     */
    fun isGuest(): Boolean {
        return providerUsers.isEmpty()
    }

    /**
     * When GUID mode is on, this runs the provider's login with a LinkLoginCallback and reports
     * the outcome through resultCallback. When it is off, it forwards to the member module's user.
     * In that case, if Auth.accessToken or its user is null, no call is made and the listener is
     * never invoked.
     */
    fun link(activity: Activity, provider: Provider, listener: ((result: Result) -> Unit)) {
        if (Constants.getEnableGUID()) {
            Logger.trace(
                LogLevel.INFO,
                logTag + ".link",
                logTagList(LogTag.CALL),
                mapOf("activity" to activity,
                    "provider_code" to provider.providerCode)
            )

            // Captured before login starts, so the log code reflects guest status at the time of
            // the call rather than after the link changes providerUsers.
            val isGuest = this.isGuest()

            // 결과 콜백
            val resultCallback = fun(result: Result,
                                     loginEnvironment: String?,
                                     userInfoReason: String?) {
                Logger.trace(
                    LogLevel.INFO,
                    logTag + ".link",
                    logTagList(LogTag.CALLBACK),
                    mapOf("result" to result.toJSONObject(),
                        "login_environment" to loginEnvironment,
                        "user_info_reason" to userInfoReason)
                )

                // Guests log "User.link" with the user-info reason; users who already have a
                // provider log "User.linkChannel" without it.
                if (isGuest) {
                    addLogEvent(
                        activity.applicationContext,
                        "User.link",
                        result,
                        provider.providerCode,
                        loginEnvironment = loginEnvironment,
                        userInfoReason = userInfoReason
                    )
                } else {
                    addLogEvent(
                        activity.applicationContext,
                        "User.linkChannel",
                        result,
                        provider.providerCode,
                        loginEnvironment = loginEnvironment
                    )
                }
                // The listener always runs on the UI thread, whatever thread the provider callback
                // arrives on.
                ThreadHelper.runOnUiThread {
                    listener(result)
                }
            }

            provider.login(
                activity,
                LinkLoginCallback(provider, this, activity, resultCallback)
            )
        } else {
            com.fenvozo.member.auth.Auth.accessToken?.user?.link(
                activity, provider,
                object: (Result) -> Unit {
                    override fun invoke(result: Result) {
                        listener.invoke(result)
                    }
                }
            )
        }
    }


    /**
     * Same flow as the other link, but the terms-of-service list goes to a ProviderLoginHandler
     * and both log codes carry "TermsOfService" as their list value.
     */
    fun link(activity: Activity, provider: Provider, termsOfServiceList: List<TermsOfServiceData>,
             listener: ((result: Result) -> Unit)
    ) {
        if (Constants.getEnableGUID()) {
            Logger.trace(
                LogLevel.INFO,
                logTag + ".link",
                logTagList(LogTag.CALL),
                mapOf("activity" to activity,
                    "provider_code" to provider.providerCode,
                    "terms_of_service_list" to termsOfServiceList.map {
                        it.sequence
                    })
            )

            val isGuest = this.isGuest()

            // 결과 콜백
            val resultCallback = fun(result: Result,
                                     loginEnvironment: String?,
                                     userInfoReason: String?) {
                Logger.trace(
                    LogLevel.INFO,
                    logTag + ".link",
                    logTagList(LogTag.CALLBACK),
                    mapOf("result" to result.toJSONObject(),
                        "login_environment" to loginEnvironment,
                        "user_info_reason" to userInfoReason)
                )

                if (isGuest) {
                    addLogEvent(
                        activity.applicationContext,
                        "User.link",
                        result,
                        provider.providerCode,
                        "TermsOfService",
                        loginEnvironment,
                        userInfoReason = userInfoReason
                    )
                } else {
                    addLogEvent(
                        activity.applicationContext,
                        "User.linkChannel",
                        result,
                        provider.providerCode,
                        "TermsOfService",
                        loginEnvironment)
                }

                ThreadHelper.runOnUiThread {
                    listener(result)
                }
            }

            provider.login(
                activity,
                ProviderLoginHandler(
                    provider, this, activity, resultCallback, termsOfServiceList
                )
            )
        } else {
            // The member module uses its own TermsOfServiceData type, so each entry is converted
            // through its JSON form, and entries whose conversion returns null are dropped before
            // forwarding.
            val termsOfServiceContainerList = mutableListOf<com.fenvozo.member.auth.termsofservice.TermsOfServiceData>()
            for (data in termsOfServiceList) {
                val container = com.fenvozo.member.auth.termsofservice.TermsOfServiceData.from(data.toJSONObject())
                if (container != null) {
                    termsOfServiceContainerList.add(container)
                }
            }

            com.fenvozo.member.auth.Auth.accessToken?.user?.link(
                activity, provider, termsOfServiceContainerList,
                object: (Result) -> Unit {
                    override fun invoke(result: Result) {
                        listener.invoke(result)
                    }
                }
            )
        }
    }

    /**
     * Thin pass-through to TermsOfService.fetchForRegister; the listener receives the result and
     * the fetched list.
     */
    internal fun getTermsOfServiceDataListForRegister(
        context: Context,
        listener: (result: Result, list: List<TermsOfServiceData>) -> Unit
    ) {
        TermsOfService.fetchForRegister(context, listener)
    }

    /**
     * Sends the values under "provider_data" (isProviderData is true) with the current token in
     * the headers; the response is handled by LinkGameChannelCallback, which also receives this
     * user.
     */
    internal fun linkGameChannel(
        context: Context,
        provider: Provider,
        values: Map<String, Any?>,
        listener: (result: Result) -> Unit
    ) {
        val url = Constants.get(
            "auth_sign_url",
            "https://s-api.example"
        )
        val headers = Gateway.makeHeaders(
            context,
            token
        )
        val body = buildRequestBody(true, provider.providerCode, values)
        val language = Localization.getLanguageString(context)
        MegaGateway.linkGameChannel(
            context,
            url, headers, body,
            language,
            LinkGameChannelCallback(context, this, listener)
        )
    }

    /**
     * Builds the same URL, headers and body as linkGameChannel; only the MegaGateway endpoint
     * differs, and it shares the LinkGameChannelCallback handler.
     */
    internal fun linkGameMember(
        context: Context,
        provider: Provider,
        values: Map<String, Any?>,
        listener: (result: Result) -> Unit
    ) {
        val url = Constants.get(
            "auth_sign_url",
            "https://s-api.example"
        )
        val headers = Gateway.makeHeaders(
            context,
            token
        )
        val body = buildRequestBody(true, provider.providerCode, values)
        val language = Localization.getLanguageString(context)
        MegaGateway.linkGameMember(
            context,
            url, headers, body,
            language,
            LinkGameChannelCallback(context, this, listener)
        )
    }

    /**
     * Writes the JSON object last given to loadFromJSON, not toJSONObject(), so changes made
     * afterwards (such as a new game profile) are not part of this record; the game profile is
     * stored separately by GameProfile.saveAtStorage.
     */
    internal fun saveAtStorage(context: Context) {
        AuthHelper.saveAtStorage(
            context,
            "user",
            jsonObject.toString()
        )
    }
    /**
     * When GUID mode is on, the steps run in order: replace the profile, log the change, save or
     * delete the stored profile, update the log user info, then notify the listener. When it is
     * off, the profile is converted through JSON and handed to the member module's user.
     */
    fun setGameProfile(context: Context, gameProfile: GameProfile?) {
        if (Constants.getEnableGUID()) {
            Logger.trace(
                name = logTag + ".setGameProfile",
                data = mapOf("context" to context, "game_profile" to gameProfile?.toJSONObject())
            )

            // Detaches the old profile's listener first, so later property changes on the replaced
            // profile no longer reach this user.
            this.gameProfile?.propertiesChangedListener = null
            savedGameProfile = gameProfile

            // 1. Log
            val logValueObject = JSONObject()
            if (gameProfile != null) {
                putIgnoreException(
                    logValueObject,
                    "gameProfile",
                    gameProfile.toJSONObject()
                )
            }

            Log.add(
                context,
                LogEvent(
                    "User.gameProfile",
                    null,
                    null,
                    null,
                    logValueObject
                )
            )

            // 2. gameProfile 저장
            if (gameProfile == null) {
                GameProfile.deleteFromStorage(context)
            } else {
                // The new profile gets a listener that refers back to this user, then is saved, so
                // its own storage stays separate from the user record.
                gameProfile.propertiesChangedListener = GameProfilePropertiesChangedListener(gameProfile, this)
                gameProfile.saveAtStorage(context)
            }

            // 3. 로그 유저정보 셋팅
            Logger.trace(
                name = logTag + ".setLogUserInfo",
                data = mapOf("context" to context, "game_profile" to gameProfile?.toJSONObject())
            )

            // The existing log user info is edited in place: each key is removed when its value is
            // null and overwritten otherwise, so stale character or world ids from a previous
            // profile do not linger.
            val logUserInfo = Log.getUserInfo(context)
            if (gameProfile == null) {
                logUserInfo.remove("character_no")
                logUserInfo.remove("world_id")
            } else {
                if (gameProfile.characterNumber == null) {
                    logUserInfo.remove("character_no")
                } else {
                    putIgnoreException(
                        logUserInfo,
                        "character_no",
                        gameProfile.characterNumber
                    )
                }

                if (gameProfile.world == null) {
                    logUserInfo.remove("world_id")
                } else {
                    putIgnoreException(
                        logUserInfo,
                        "world_id",
                        gameProfile.world
                    )
                }
            }
            Log.setUserInfo(
                context,
                logUserInfo
            )

            // 4. Logger 유저정보 셋팅
            val loggerUserInfo = JSONObject()
            if (gameProfile?.characterNumber != null) {
                putIgnoreException(
                    loggerUserInfo,
                    "character_no", gameProfile.characterNumber.toString())
            }
            if (gameProfile?.world != null) {
                putIgnoreException(
                    loggerUserInfo,
                    "world_id",
                    gameProfile.world
                )
            }
            Logger.setUserInfo(
                loggerUserInfo
            )

            // 5. callback
            gameProfileChangedListener?.invoke()
        } else {
            com.fenvozo.member.auth.Auth.accessToken?.user?.setGameProfile(
                context, com.fenvozo.member.auth.GameProfile.from(gameProfile?.toJSONObject().toString())
            )
        }
    }

    /**
     * Writes the same keys that loadFromJSON reads, built from the current fields, so its output
     * includes a game profile set after loading; gameProfile is omitted when null.
     */
    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        putIgnoreException(
            jsonObject,
            "memberNumber",
            memberNumber
        )
        putIgnoreException(
            jsonObject,
            "userId",
            userId
        )
        val providerUsersArray = JSONArray()
        for (providerUser in providerUsers) {
            providerUsersArray.put(providerUser.toJSONObject())
        }
        putIgnoreException(
            jsonObject,
            "providerUsers",
            providerUsersArray
        )
        gameProfile?.let {
            putIgnoreException(
                jsonObject,
                "gameProfile",
                it.toJSONObject()
            )
        }
        putIgnoreException(
            jsonObject,
            "nationality",
            nationality
        )
        putIgnoreException(
            jsonObject,
            "verifiedIdentity",
            verifiedIdentity
        )
        putIgnoreException(
            jsonObject,
            "verifiedAge",
            verifiedAge
        )
        putIgnoreException(
            jsonObject,
            "verifiedDevice",
            verifiedDevice
        )
        putIgnoreException(
            jsonObject,
            "deviceRegistrationPolicy",
            deviceRegistrationPolicy
        )
        return jsonObject
    }

    override fun toString(): String {
        return "User(" +
                "memberNumber=$memberNumber, " +
                "userId='$userId', " +
                "providerUsers=$providerUsers, " +
                "gameProfile=$gameProfile, " +
                "nationality='$nationality', " +
                "verifiedIdentity=$verifiedIdentity, " +
                "verifiedAge=$verifiedAge, " +
                "verifiedDevice=$verifiedDevice, " +
                "deviceRegistrationPolicy=$deviceRegistrationPolicy" +
                ")"
    }

    /**
     * Unlike link, this does not check GUID mode. The body is built with isProviderData false, so
     * the provider id and code go under "provider_user", and every result is logged as
     * "User.unlink" before the listener runs on the UI thread.
     */
    fun unlink(context: Context, provider: Provider, listener: ((result: Result) -> Unit)) {
        Logger.trace(
            LogLevel.INFO,
            logTag + ".unlink",
            logTagList(LogTag.CALL),
            mapOf("context" to context, "provider_code" to provider.providerCode)
        )

        // 결과 콜백
        val resultCallback = fun(result: Result) {
            addLogEvent(
                context.applicationContext,
                "User.unlink",
                result,
                provider.providerCode
            )
            Logger.trace(
                LogLevel.INFO,
                logTag + ".unlink",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject())
            )
            ThreadHelper.runOnUiThread {
                listener(result)
            }
        }
        val callbackWrapper = resultCallback

        val url = Constants.get(
            "auth_sign_url",
            "https://s-api.example"
        )

        val headers = Gateway.makeHeaders(
            context,
            token
        )

        val language = Localization.getLanguageString(context)

        // the last linked user of this provider wins
        var linkedProviderUserId = ""
        // Example: with providerUsers [a(code g, id 1), b(code g, id 2)] and provider code g, the
        // loop leaves 2; if no entry matches, an empty id is sent.
        for (providerUser in providerUsers) {
            if (providerUser.code == provider.providerCode) {
                linkedProviderUserId = providerUser.userId
            }
        }

        val body = buildRequestBody(
            false,
            provider.providerCode,
            mapOf("provider_user_id" to linkedProviderUserId,
                "provider_cd" to provider.providerCode)
        )

        MegaGateway.unlinkGameChannel(
            context,
            url, headers, body,
            language,
            LinkGameChannelCallback(context, this, callbackWrapper)
        )
    }

    /**
     * Builds the shared request body: client_id, service_id and provider_cd at the top level, the
     * values nested under provider_data or provider_user, then gds_info and device_info. Example:
     * values {user_id: u, fb_account_list: "[1]", x: 2} give fb_account_list: [1] at the top level
     * and {user_id: u, x: 2} nested.
     */
    private fun buildRequestBody(isProviderData: Boolean, providerCode: String, values: Map<String, Any?>): JSONObject {
        val client_id = Constants.get("client_id", "")
        val service_id = Constants.get("service_id", "")

        val body = JSONObject()
        putIgnoreException(
            body,
            "client_id",
            client_id
        )

        putIgnoreException(
            body,
            "service_id",
            service_id
        )

        putIgnoreException(
            body,
            "provider_cd",
            providerCode
        )

        val provider_data_object = JSONObject()

        for ((key, value) in values) {
            when (key) {
                "user_id" -> putIgnoreException(
                    provider_data_object,
                    "user_id",
                    value
                )
                "password" -> putIgnoreException(
                    provider_data_object,
                    "password",
                    value
                )
                "fb_account_list" -> {
                    // fb_account_list must be a JSON array string; it goes at the top level of the
                    // body rather than into the nested object, and unparsable text is dropped
                    // without error.
                    try {
                        val jsonArray = JSONArray(value as String)
                        putIgnoreException(
                            body,
                            "fb_account_list",
                            jsonArray
                        )
                    }
                    catch (e: JSONException) {
                    }
                }
                else -> putIgnoreException(
                    provider_data_object,
                    key,
                    value
                )
            }
        }

        if (isProviderData) {
            putIgnoreException(
                body, "provider_data", provider_data_object
            )
        }
        else {
            putIgnoreException(
                body, "provider_user", provider_data_object
            )
        }

        // The gds constant defaults to "{}", giving an empty gds_info object; text that does not
        // parse as a JSON object leaves gds_info out of the body.
        try {
            val gds = Constants.get("gds", "{}")
            putIgnoreException(
                body,
                "gds_info",
                JSONObject(gds)
            )
        }
        catch (e: JSONException) {
        }

        // device_info
        val device_info: JSONObject = CommonLog.makeDeviceInfo()
        // These two device fields are stripped from the device info before it is sent in the
        // request.
        device_info.remove("carrier")
        device_info.remove("runningPlatformType")

        putIgnoreException(
            body,
            "device_info",
            device_info
        )

        return body

    }

    /**
     * Builds one log event: the provider code is written under both "provider" and "join_method",
     * login_environment is always passed on, and list and userinfo_reason are added only when
     * non-null.
     */
    private fun addLogEvent(
        context: Context,
        logCode: String,
        result: Result,
        provider: String,
        list: String? = null,
        loginEnvironment: String? = null,
        userInfoReason: String? = null
    ) {
        val logValueObject = JSONObject().apply {
            putIgnoreException(
                this,
                "result",
                result.toJSONObject()
            )
            putIgnoreException(
                this,
                "provider",
                provider
            )
            putIgnoreException(
                this,
                "join_method",
                provider
            )
            if (list != null) {
                putIgnoreException(
                    this,
                    "list",
                    list
                )
            }
            putIgnoreException(
                this,
                "login_environment",
                loginEnvironment
            )
            if (userInfoReason != null) {
                putIgnoreException(
                    this,
                    "userinfo_reason",
                    userInfoReason
                )
            }
        }

        Log.add(
            context,
            LogEvent(
                logCode,
                null,
                null,
                null,
                logValueObject
            )
        )
    }

    companion object {
        internal fun deleteFromStorage(context: Context) {
            AuthHelper.deleteFromStorage(
                context,
                "user"
            )
        }

        /**
         * Returns null instead of throwing when the text is not valid JSON or loadFromJSON hits a
         * missing required key, since both raise JSONException.
         */
        fun from(jsonString: String): User? {
            return try {
                User(JSONObject(jsonString))
            } catch (e: JSONException) {
                null
            }
        }

        /**
         * Returns null when nothing is stored under "user" or when the stored text fails to parse
         * through from.
         */
        internal fun getUserFromStorage(context: Context): User? {
            val storedUserString = AuthHelper.loadFromStorage(
                context, "user", null
            )
            return if (storedUserString == null) null else User.from(
                storedUserString
            )
        }
    }

}
