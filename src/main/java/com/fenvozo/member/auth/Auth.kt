/*
 * Holds the process-wide member sign-in state and the entry points around it: initialize, login,
 * register, join, logout, account activation, withdrawal and its cancellation. Each public call
 * traces itself and runs a task on the default thread. A wrapping callback then records an auth
 * log and posts the result to the UI thread. The current token lives in accessToken, and
 * setAccessToken and deleteAccessToken keep it, its stored copy, the log user info and the refresh
 * coroutine in step. The heartbeat and refresh coroutines are held in job fields, and each is
 * cancelled before a replacement is launched.
 */
package com.fenvozo.member.auth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import com.fenvozo.auth.AuthLogCallback
import com.fenvozo.auth.LoginUiTask
import com.fenvozo.auth.MaintenanceCheckCallback
import com.fenvozo.auth.ResultDeliveryTask
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.network.NetworkObserver
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import com.fenvozo.log.CommonLog
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Auth {
    const val Domain = "com.fenvozo.auth"
    const val ModuleName = "MemberAuth"

    // Configuration error
    const val AuthConfigurationError = 30001

    // Server error
    const val UnauthorizedError = 30002
    const val MaintenanceError = 30003
    const val AppUpdateError = 30004

    /**
     * Looked up in Constants for the gateway base; when the key is absent the default gateway
     * address is used, and DefaultServerUrl is that same value.
     */
    const val ServerUrlKey = "mega_gateway_url"
    const val GatewayUrlKey = "gateway_url"
    const val DefaultGatewayUrl = "https://api.service.example"
    const val DefaultServerUrl = DefaultGatewayUrl

    /**
     * Join and mega-login requests go to this auth-sign address, not to the gateway URL.
     */
    const val AuthSignServerUrlKey = "auth_sign_url"
    const val DefaultAuthSignUrl = "https://s-api.service.example"

    const val ClientIdKey = "client_id"
    const val ServiceIdKey = "service_id"
    const val MarketGameIdKey = "market_game_id"

    /**
     * Compared with provider user types: guest joins never send birth or a gds nation, and only
     * the email type keeps a refresh token and email in login history.
     */
    const val GuestProviderType = 0
    const val EmailProviderType = 1

    const val GuestProviderCode = "SG"
    const val ProviderCodeKey = "provider_cd"
    const val ProviderDataKey = "provider_data"
    const val RefreshTokenKey = "refresh_token"

    const val GdsInfoKey = "gds_info"

    /**
     * Built on first read and then reused, so every read of unauthorizedErrorResult returns the
     * same Result instance.
     */
    private val unauthorizedErrorResultLazy = lazy { UnauthorizedErrorFactory() }
    val unauthorizedErrorResult : Result
        get () {
            return unauthorizedErrorResultLazy.value
        }

    fun getAuthConfigurationErrorResult(errorMessage: String) : Result {
        return Result(Domain, AuthConfigurationError, errorMessage)
    }

    // access token 관련 변수
    var accessToken : AccessToken? = null
        /**
         * The static getter lets Java callers read the token as a static method on Auth.
         */
        @JvmStatic get
    /**
     * Holds the single pending refresh wait and is null when none is scheduled; LifecycleCallback
     * checks it for null to decide whether to refresh on return to the foreground.
     */
    internal var tokenRefreshJob : Job ?= null

    var isInitialized = false
    /**
     * Set by LifecycleCallback when no activity is in the foreground, and cleared on the next
     * activity start, which then runs the activation steps once.
     */
    var needsActivation = false
    var zone : String? = null

    /**
     * Null when the manifest has no meta-data bundle or no "com.fenvozo.environment" entry.
     */
    fun getZone(context: Context): String? {
        val info = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        return info.metaData?.getString("com.fenvozo.environment")
    }

    // 1: enforced update, 2: other update, 3: no update information
    fun getAppVersionStatus(apiResponse: JSONObject?): Int {
        // A null response, or one without update_type, gives 3; {"update_type":"ENFORCE_UPDATE"}
        // gives 1; any other update_type value gives 2.
        if (apiResponse != null) {
            return try {
                val updateType = apiResponse.getString("update_type")
                if (updateType == "ENFORCE_UPDATE") {
                    1
                } else {
                    2
                }
            } catch (e: JSONException) {
                3
            }
        }
        return 3
    }

    fun getAppUpdate(): JSONObject? {
        val config = Constants.get("update_config", "")

        // Empty and unparsable update_config both yield null, so callers see malformed config the
        // same way as no config.
        if (config.isEmpty()) {
            return null
        }

        try {
            return JSONObject(config)
        } catch (e: JSONException) {
            return null
        }
    }

    fun checkMaintenance(context: Context, listener: (Boolean, String) -> Unit) {
        val maintenanceConfig = Constants.get("maintenance_config", "")

        // With no maintenance config the listener is called at once with false and the empty
        // string, and no network request is made.
        if (maintenanceConfig.isEmpty()) {
            listener.invoke(false, maintenanceConfig)
            return
        }

        // The callback is given both the caller's listener and the config text, and receives the
        // white-list answer from MegaGateway.
        val callback = MaintenanceCheckCallback(listener, maintenanceConfig)
        val serverUrl = Constants.get(ServerUrlKey, DefaultServerUrl)
        val headers = mapOf("Accept-Language" to Localization.getLanguageString(context))
        val deviceId = Utils.getDeviceId(context)
        val serviceId = Constants.get(ServiceIdKey, "")

        MegaGateway.fetchWhiteListUser(serverUrl, serviceId, deviceId, headers, callback)
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialize
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @JvmStatic
    fun initialize(
        activity: Activity,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "MemberAuth.initialize", logTagList(LogTag.CALL), mapOf("activity" to activity))

        // Wraps the caller's listener: it traces the result, records an initialize auth log, then
        // posts the result so the listener is invoked from the UI thread.
        val callback = { result: Result ->
            Logger.trace(LogLevel.INFO, "MemberAuth.initialize", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            addAuthLog(activity.applicationContext, "initialize", result, isLogin = true)

            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        // InitializeTask gets the application context for long-lived work plus the activity
        // itself; version is null in this overload.
        ThreadHelper.runOnDefaultThread(InitializeTask(activity.applicationContext, callback, this, null, activity))
    }

    @JvmStatic
    fun initialize(
        activity: Activity,
        version: String,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "MemberAuth.initialize", logTagList(LogTag.CALL), mapOf("activity" to activity, "version" to version))

        val callback = { result: Result ->
            Logger.trace(LogLevel.INFO, "MemberAuth.initialize", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            addAuthLog(activity.applicationContext, "initialize", result, isLogin = true, version = version)

            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        // Same flow as the overload without a version, except that the version is logged and
        // passed to InitializeTask.
        ThreadHelper.runOnDefaultThread(InitializeTask(activity.applicationContext, callback, this, version, activity))
    }

    internal fun doJoin(
        context: Context,
        joinType: Int,
        providerLoginMap: Map<String, String>,
        list: List<TermsOfServiceData>,
        birth: String,
        nation: String,
        listener: (result: Result, accessToken: AccessToken?) -> Unit
    ) {
        // Join requests use the auth-sign server and headers carrying the device language.
        val serverUrl = Constants.get(AuthSignServerUrlKey, DefaultAuthSignUrl)
        val languageString = com.fenvozo.base.localization.Localization.getLanguageString(context)
        val gatewayHeaders = Gateway.makeHeaders(context, language = languageString)

        val providerData = JSONObject()

        // providerData 초기화
        providerData.putIgnoreException("game_version", Utils.getAppVersion(context))
        providerData.putIgnoreException("join_type", joinType)
        providerData.putIgnoreException(MarketGameIdKey, Constants.get(MarketGameIdKey, ""))

        // Keys are translated. user_id becomes member_id. Both Captcha-Token and SignUpCaptchaKey
        // write Captcha-Token, so when both are present the later one in map order wins.
        // fb_account_list is parsed into a JSON array and left out if it is not valid JSON. Other
        // keys pass through unchanged.
        for ((key, providerDataValue) in providerLoginMap) {
            when (key) {
                "user_id" -> providerData.putIgnoreException("member_id", providerDataValue)
                "fb_account_list" -> {
                    try {
                        providerData.putIgnoreException("fb_account_list", JSONArray(providerDataValue))
                    } catch (e: JSONException) {
                    }
                }
                "Captcha-Token" -> providerData.putIgnoreException("Captcha-Token", providerDataValue)
                "SignUpCaptchaKey" -> providerData.putIgnoreException("Captcha-Token", providerDataValue)
                "password" -> providerData.putIgnoreException("password", providerDataValue)
                else -> providerData.putIgnoreException(key, providerDataValue)
            }
        }

        val serviceId = Constants.get(ServiceIdKey, "")
        // The nation and ip constants go into both terms_agree entries and are empty strings when
        // unset.
        val allowedNationCode = Constants.get("nation", "")
        val allowedAddress = Constants.get("ip", "")

        val allowedTermsOfService = JSONArray()
        val notAllowedTermsOfService = JSONArray()

        // Only agreed terms are sent. Those whose serviceId equals this app's service id go to the
        // first terms_agree entry, and agreed terms of any other service go to the second.
        // Example: with service id 7, agreed (7, seq 1) and (9, seq 4) plus not-agreed (7, seq 2)
        // give [1] and [4].
        for (termsOfServiceData in list) {
            if (termsOfServiceData.isAgreed) {
                if (serviceId == termsOfServiceData.serviceId) {
                    allowedTermsOfService.put(termsOfServiceData.sequence)
                } else {
                    notAllowedTermsOfService.put(termsOfServiceData.sequence)
                }
            }
        }

        // terms_agree 초기화
        val termsAgreeJsonArray = JSONArray()
        val termsAgree1 = JSONObject()

        termsAgree1.putIgnoreException("service_type", "stove.game_id")
        termsAgree1.putIgnoreException("service_id", serviceId)
        termsAgree1.putIgnoreException("viewarea_id", "STC_REMO")
        termsAgree1.putIgnoreException("platform", "MOBILE")
        termsAgree1.putIgnoreException("terms_nos", allowedTermsOfService)
        termsAgree1.putIgnoreException("nation", allowedNationCode)
        termsAgree1.putIgnoreException("ip", allowedAddress)

        termsAgreeJsonArray.put(termsAgree1)

        // The second terms_agree entry uses a fixed service id picked by the environment constant;
        // an unknown or missing environment falls to the else branch, the same as live.
        val otherServiceId = when (Constants.get("environment", "live")) {
            "qa" -> "274"
            "qa2" -> "274"
            "dev" -> "Stove"
            "sandbox" -> "222"
            else -> "10"
        }

        val termsAgree2 = JSONObject()

        termsAgree2.putIgnoreException("service_type", "stove.game_id")
        termsAgree2.putIgnoreException("service_id", otherServiceId)
        termsAgree2.putIgnoreException("viewarea_id", "STC_REMO")
        termsAgree2.putIgnoreException("platform", "MOBILE")
        termsAgree2.putIgnoreException("terms_nos", notAllowedTermsOfService)
        termsAgree2.putIgnoreException("nation", allowedNationCode)
        termsAgree2.putIgnoreException("ip", allowedAddress)

        termsAgreeJsonArray.put(termsAgree2)

        providerData.putIgnoreException("terms_agree", termsAgreeJsonArray)
        providerData.putIgnoreException(ServiceIdKey, Constants.get(ServiceIdKey, ""))

        // Birth is sent only for a non-guest join with a non-empty birth.
        if (joinType != GuestProviderType && birth.isNotEmpty()) {
            providerData.putIgnoreException("birth", birth)
        }

        // gds_info 초기화
        try {
            // gds_info starts from the gds constant, which defaults to an empty object, plus the
            // language. If that constant is not valid JSON, the whole gds_info field is left out.
            val rawGds = Constants.get("gds", "{}")
            val gdsInfo = JSONObject(rawGds)

            gdsInfo.putIgnoreException("lang", languageString)

            // The nation and is_default false are added only when birth and nation are both given
            // for a non-guest join.
            if (joinType != GuestProviderType && birth.isNotEmpty() && nation.isNotEmpty()) {
                gdsInfo.put("is_default", false)
                gdsInfo.put("nation", nation)
            }

            providerData.putIgnoreException("gds_info", gdsInfo)
        } catch (e: JSONException) {
        }

        // device_info 초기화
        val deviceInfo = CommonLog.makeDeviceInfo()
        // carrier and runningPlatformType are stripped from the common device info before it is
        // sent.
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")

        providerData.putIgnoreException("device_info", deviceInfo)

        // DoJoinCallback, built with the listener, handles the response.
        Gateway.member(serverUrl, gatewayHeaders, providerData, DoJoinCallback(listener))
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Login
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @JvmStatic
    fun login(activity: Activity, provider: Provider, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        // Login logs carry login_type login, the provider code as both provider and join method,
        // and the login environment reported back through the callback.
        val callType = logTagList(LogTag.CALL)

        Logger.trace(LogLevel.INFO, "MemberAuth.login", callType, mapOf("activity" to activity, "provider_code" to provider.providerCode))

        val callback = { result: Result, accessToken: AccessToken?, loginEnvironment: String? ->
            addAuthLog(activity.applicationContext, "login", result, provider = provider.providerCode, isLogin = true, loginType = "login", additionalParameters = getAdditionalParameters(result), joinMethod = provider.providerCode, loginEnvironment = loginEnvironment)

            Logger.trace(LogLevel.INFO, "MemberAuth.login", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "access_token" to accessToken?.toJSONObject()))

            ThreadHelper.runOnUiThread(LoginUiTask(listener, result, accessToken))
        }

        ThreadHelper.runOnDefaultThread(LoginTask(activity, provider, callback))
    }

    /**
     * Unlike doJoin, captcha tokens and fb_account_list go at the top level of authParams, user_id
     * keeps its name inside provider_data, and gds is sent without a language.
     */
    internal fun doMegaLogin(context: Context, provider: Provider, providerLoginMap: Map<String, String>, isLinkAccount: Boolean = false, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        val serverUrl = Constants.get(AuthSignServerUrlKey, DefaultAuthSignUrl)
        val clientId = Constants.get(ClientIdKey, "")
        val serviceId = Constants.get(ServiceIdKey, "")
        val providerCode = provider.providerCode

        val callback = DoMegaLoginCallback(isLinkAccount, context, serverUrl, listener)

        // authParams 초기화
        val authParams = JSONObject()

        authParams.putIgnoreException(ClientIdKey, clientId)
        authParams.putIgnoreException(ServiceIdKey, serviceId)
        authParams.putIgnoreException(ProviderCodeKey, providerCode)

        // providerData 초기화
        val providerData = JSONObject()

        for ((key, providerDataValue) in providerLoginMap) {
            when (key) {
                "SignInCaptchaKey" -> authParams.putIgnoreException("Captcha-Token", providerDataValue)
                "user_id" -> providerData.putIgnoreException("user_id", providerDataValue)
                "fb_account_list" -> {
                    try {
                        authParams.putIgnoreException("fb_account_list", JSONArray(providerDataValue))
                    } catch (e: JSONException) {
                    }
                }
                "Captcha-Token" -> authParams.putIgnoreException("Captcha-Token", providerDataValue)
                "password" -> providerData.putIgnoreException("password", providerDataValue)
                else -> providerData.putIgnoreException(key, providerDataValue)
            }
        }

        authParams.putIgnoreException(ProviderDataKey, providerData)

        // gds_info 초기화
        try {
            val rawGds = Constants.get("gds", "{}")
            val gdsInfo = JSONObject(rawGds)

            authParams.putIgnoreException(GdsInfoKey, gdsInfo)
        } catch (e: JSONException) {
        }

        // device_info 초기화
        val deviceInfo = CommonLog.makeDeviceInfo()
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")

        authParams.putIgnoreException("device_info", deviceInfo)

        // Nothing is sent here directly: the assembled parameters go to DoMegaLoginCallback, which
        // was built with isLinkAccount, the context, the server URL and the listener.
        callback.invoke(authParams)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Logout
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @JvmStatic
    fun logout(context: Context) {
        // The logout log reads the member number from accessToken, so it must be written before
        // deleteAccessToken clears the token; with no result, only that number is logged.
        Logger.trace(LogLevel.INFO, "MemberAuth.logout", data = mapOf("context" to context.toString()))

        // 로그아웃 로그 전송
        addAuthLog(context, "logout", memberNumber = accessToken?.user?.memberNumber)

        deleteAccessToken(context)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Set, Get, Delete Access Token
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @JvmStatic
    fun setAccessToken(context: Context, accessToken: AccessToken) {
        // The public form always sends the login event.
        setAccessToken(context, accessToken, true)
    }

    fun setAccessToken(context: Context, accessToken: AccessToken, sendLoginEvent: Boolean) {
        // The field is assigned before runTokenRefreshTimer because that method reads accessToken;
        // calling the timer first would schedule a refresh for the previous token, or none.
        accessToken.accessTokenChangedListener = AccessTokenChangeListener(context)
        accessToken.saveAtStorage(context)
        setLogUserInfo(context, accessToken)

        this.accessToken = accessToken

        // 토큰 갱신 타이머 설정
        runTokenRefreshTimer(context)

        // With sendLoginEvent false, no login history is added and AuthObserver is not notified,
        // but storage, log user info and the refresh timer are still updated.
        if (sendLoginEvent) {
            addLoginHistory(context, accessToken)

            AuthObserver.callback()
        }
    }

    fun addLoginHistory(context: Context, accessToken: AccessToken) {
        // Guests get no history, and only the first provider user counts: the email type keeps
        // type, refresh token, email and member number, while other types keep only the type.
        if (!accessToken.user.isGuest) {
            val firstProviderUser = accessToken.user.providerUsers.first()
            val loginHistory = when (firstProviderUser.type) {
                EmailProviderType -> LoginHistory(firstProviderUser.type, accessToken.refreshToken, firstProviderUser.email, accessToken.user.memberNumber)
                else -> LoginHistory(firstProviderUser.type)
            }

            AccessToken.addLoginHistory(context, loginHistory)
        }
    }

    fun deleteAccessToken(context: Context) {
        Logger.trace(name = "MemberAuth.deleteAccessToken", data = mapOf("context" to context.toString()))

        // AuthObserver is notified only if a token was present, so a second delete, or a delete
        // with no login, sends no change event.
        val hadToken = (accessToken != null)
        accessToken = null

        setLogUserInfo(context, null)

        AccessToken.deleteFromStorage(context)

        // Cancelling the job stops a pending wait from refreshing a token that has been removed.
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null

        if (hadToken) {
            AuthObserver.callback()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////////////////////////////////////

    fun isStoveApp(provider: Provider): Boolean {
        return provider is StoveAppProvider
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Log
    ////////////////////////////////////////////////////////////////////////////////////////////////
    internal fun addAuthLog(context: Context, name: String, result: Result? = null, memberNumber: Long? = null, provider: String? = null, isLogin: Boolean = false, loginType: String? = null, additionalParameters: JSONObject? = null, joinMethod: String? = null, version: String? = null, loginEnvironment: String? = null) {
        // With a result, the result JSON and every non-null optional field go into parameters.
        // Without one, only memberNumber is kept, so provider, loginType and the rest are dropped,
        // and parameters is null when memberNumber is null too.
        val parameters = when (result) {
            is Result -> {
                val obj = JSONObject()
                obj.putIgnoreException("result", result.toJSONObject())

                memberNumber?.let {
                    obj.putIgnoreException("memberNumber", memberNumber)
                }

                provider?.let {
                    obj.putIgnoreException("provider", provider)
                }

                loginType?.let {
                    obj.putIgnoreException("login_type", loginType)
                }

                joinMethod?.let {
                    obj.putIgnoreException("join_method", joinMethod)
                }

                version?.let {
                    obj.putIgnoreException("version", version)
                }

                loginEnvironment?.let {
                    obj.putIgnoreException("login_environment", loginEnvironment)
                }

                obj
            }
            else -> {
                memberNumber?.let {
                    val obj = JSONObject()
                    obj.putIgnoreException("memberNumber", memberNumber)
                    obj
                }
            }
        }

        // additionalParameters is passed as given whether or not there is a result;
        // AuthLogCallback receives isLogin and the context.
        Log.add(context, LogEvent(name, null, null, null, parameters, additionalParameters, false), AuthLogCallback(isLogin, context))
    }

    fun getAdditionalParameters(result: Result): JSONObject? {
        // Only successful results get the event_tag parameter; failed results are logged with no
        // additional parameters.
        return when (result.isSuccessful) {
            true -> {
                val obj = JSONObject()
                obj.putIgnoreException("event_tag", "stove_mobile_sdk")
                obj
            }
            else -> null
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Tools
    ////////////////////////////////////////////////////////////////////////////////////////////////
    fun setLifecycleCallback(activity: Activity) {
        val appContext = activity.applicationContext
        val application = activity.application
        // Registered on the application, so the starts and stops of every activity reach the same
        // LifecycleCallback, which holds the application context rather than the activity.
        application.registerActivityLifecycleCallbacks(LifecycleCallback(appContext))
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Token Refresh
    ////////////////////////////////////////////////////////////////////////////////////////////////
    internal fun runTokenRefreshTimer(context: Context) {
        // Any earlier wait is cancelled first, so only the newest token's refresh stays scheduled;
        // no job starts when there is no token.
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null

        if (accessToken?.hasToken() == true) {
            tokenRefreshJob = CoroutineScope(Dispatchers.Default).launch {
                TokenRefreshTimerTask(context)
            }
        }
    }

    /**
     * Waits until the access token nears its expiry (a minute before, at the latest half way) and
     * refreshes it; the refreshed token starts the next wait.
     */
    private suspend fun TokenRefreshTimerTask(context: Context) {
        val token = accessToken ?: return
        // Example: expiresIn 3600 gives max(3540, 1800) = 3540 seconds, or 3,540,000 ms; expiresIn
        // 100 gives max(40, 50) = 50 seconds.
        delay(maxOf(token.expiresIn - 60, token.expiresIn / 2) * 1000)
        // The token captured when the wait began is the one refreshed, and the empty lambda
        // ignores the outcome.
        token.refresh(context) {}
    }

    fun cancelTokenRefreshTimer() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Heartbeat
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private var heartbeatJob : Job ?= null

    fun runHeartbeatTimer(context: Context) {
        heartbeatJob?.cancel()
        heartbeatJob = null

        // heartbeat_sec defaults to 300, so each wait is 300,000 ms. The loop's first heartbeat
        // comes only after a full interval, and the activation path in LifecycleCallback logs one
        // immediately.
        val triggerInterval = Constants.get("heartbeat_sec", 5 * 60)

        heartbeatJob = CoroutineScope(Dispatchers.Default).launch {

            // The loop runs until cancelHeartbeatTimer or a restart cancels the job during its
            // delay.
            while (true) {
                delay((triggerInterval * 1000).toLong())

                addAuthLog(context, "heartbeat", isLogin = true)
            }
        }
    }

    fun cancelHeartbeatTimer() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Network
    ////////////////////////////////////////////////////////////////////////////////////////////////
    fun setNetworkObserver() {
        NetworkObserver.observe(NetworkChangeListener)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Register
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @JvmStatic
    fun register(activity: Activity, provider: Provider, list: List<TermsOfServiceData>, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        val callType = logTagList(LogTag.CALL)

        Logger.trace(LogLevel.INFO, "MemberAuth.register", callType, mapOf("activity" to activity, "provider_code" to provider.providerCode, "terms_of_service_list" to list.map { it.sequence }))

        // Wrapped the same way as login, but the auth log is named register and has no login_type.
        val callback = { result: Result, accessToken: AccessToken?, loginEnvironment: String? ->
            addAuthLog(activity.applicationContext, "register", result, provider = provider.providerCode, isLogin = true, joinMethod = provider.providerCode, additionalParameters = getAdditionalParameters(result), loginEnvironment = loginEnvironment)

            Logger.trace(LogLevel.INFO, "MemberAuth.register", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "access_token" to accessToken?.toJSONObject()))

            ThreadHelper.runOnUiThread(LoginUiTask(listener, result, accessToken))
        }

        // ProviderLoginStarter receives the terms list along with the provider and the wrapping
        // callback.
        ThreadHelper.runOnDefaultThread(ProviderLoginStarter(activity, provider, list, callback))
    }

    fun doStoveAppLogin(context: Context, providerDataMap: Map<String, String>, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        // A blank token is given only the refresh token from the map, or an empty string when it
        // is missing, and then refreshed; LoginRefreshCallback gets that token and the listener to
        // report the outcome.
        val accessToken = AccessToken()
        accessToken.refreshToken = providerDataMap[RefreshTokenKey] ?: ""

        accessToken.refresh(context, LoginRefreshCallback(context, accessToken, listener))
    }

    fun setLogUserInfo(context: Context, accessToken: AccessToken?) {
        // The log policy is updated first; a null token clears the user info in both Log and
        // Logger.
        Logger.updatePolicy()

        if (accessToken == null) {
            Log.setUserInfo(context, JSONObject())
            Logger.setUserInfo(null)
            return
        }

        val user = accessToken.user

        // Two shapes are built. Log gets the token, user_id, oauth_type and character_no as a
        // number. Logger gets member_no, also taken from userId, plus provider_code and
        // character_no as a string. For example, character number 12 becomes 12 in the first and
        // "12" in the second.
        val userInfo = JSONObject()

        userInfo.putIgnoreException("token", accessToken.token)
        userInfo.putIgnoreException("user_id", user.userId)

        user.gameProfile?.let { gameProfile ->
            gameProfile.characterNumber?.let {
                userInfo.putIgnoreException("character_no", it.toLong())
            }
            gameProfile.world?.let {
                userInfo.putIgnoreException("world_id", it)
            }
        }

        user.providerUsers.firstOrNull()?.let {
            userInfo.putIgnoreException("oauth_type",  it.type.toString())
        }

        // The access token is kept out of the trace
        val tracedUserInfo = JSONObject(userInfo.toString())
        // The copy is parsed from the string, so removing the token here leaves userInfo intact
        // for Log.setUserInfo.
        tracedUserInfo.remove("token")

        Logger.trace(name = "MemberAuth.setLogUserInfo", data = mapOf("user_info" to tracedUserInfo))

        Log.setUserInfo(context, userInfo)

        val userData = JSONObject()
        userData.putIgnoreException("member_no", user.userId)

        user.providerUsers.firstOrNull()?.let {
            userData.putIgnoreException("provider_code", it.type.toString())
        }

        user.gameProfile?.let { gameProfile ->
            gameProfile.characterNumber?.let {
                userData.putIgnoreException("character_no", it.toLong().toString())
            }
            gameProfile.world?.let {
                userData.putIgnoreException("world_id", it)
            }
        }

        Logger.setUserInfo(userData)
    }

    fun deleteLoginHistoriesForWithdrawal(context: Context) {
        // Only an email login removes history: the first stored entry with the email type and the
        // same email is deleted, and the loop then stops, so at most one entry goes.
        val accessTokenVal = accessToken

        if (accessTokenVal != null) {
            val providerUser = accessTokenVal.user?.providerUsers?.firstOrNull()

            if (providerUser != null) {
                if (providerUser.type == EmailProviderType) { // email login
                    val loginHistories = AccessToken.getLoginHistories(context)

                    for (loginHistory in loginHistories) {
                        if (loginHistory.providerType == providerUser.type) {
                            if (loginHistory.email == providerUser.email) {
                                AccessToken.deleteLoginHistories(context, listOf(loginHistory))
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    fun activateAccount(context: Context, memberNumber: Long, token: String, listener: (result: Result) -> Unit) {
        // Only the member number is traced; the token argument goes to ActivateAccountTask but is
        // not logged.
        Logger.trace(LogLevel.INFO, "MemberAuth.activateAccount", logTagList(LogTag.CALL), mapOf("context" to context.toString(), "member_number" to memberNumber))

        // The activation auth log carries the member number, while cancelWithdrawal and withdraw
        // log the result alone.
        val callback = { result: Result ->
            Logger.trace(LogLevel.INFO, "MemberAuth.activateAccount", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            addAuthLog(context, "Auth.activateAccount", result, memberNumber)

            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        ThreadHelper.runOnDefaultThread(ActivateAccountTask(context, memberNumber, token, callback))
    }

    @JvmStatic
    fun cancelWithdrawal(context: Context, token: String, listener: (result: Result) -> Unit) {
        Logger.trace(LogLevel.INFO, "MemberAuth.cancelWithdrawal", logTagList(LogTag.CALL), mapOf("context" to context.toString()))

        val callback = { result: Result ->
            Logger.trace(LogLevel.INFO, "MemberAuth.cancelWithdrawal", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            addAuthLog(context, "Auth.cancelWithdrawal", result)

            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        ThreadHelper.runOnDefaultThread(CancelWithdrawalTask(context, token, callback))
    }

    @JvmStatic
    fun withdraw(context: Context, listener: (result: Result) -> Unit) {
        Logger.trace(LogLevel.INFO, "MemberAuth.withdraw", logTagList(LogTag.CALL), mapOf("context" to context.toString()))

        val callback = { result: Result ->
            Logger.trace(LogLevel.INFO, "MemberAuth.withdraw", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            addAuthLog(context, "Auth.withdraw", result)

            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        ThreadHelper.runOnDefaultThread(WithdrawTask(context, callback))
    }
}
