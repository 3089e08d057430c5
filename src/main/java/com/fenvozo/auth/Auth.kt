/*
 * Holds the current access token and carries it through storage, log user info, a refresh
 * coroutine and observer notification. Each public call that checks Constants.enableGUID hands the
 * work to com.fenvozo.member.auth.Auth when it is off, converting tokens and terms through their
 * JSON form. Otherwise the call traces itself, runs a task on the default thread, and then adds an
 * auth log and posts the listener to the UI thread through ResultDeliveryTask or LoginUiTask.
 * Login and registration build a JSON request body from constants, device info and the provider
 * login map and hand it to a callback object. The token, the refresh and heartbeat jobs and the
 * background flag are shared with AuthLifecycleCallback.
 */
package com.fenvozo.auth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.fenvozo.auth.termsofservice.TermsOfServiceData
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 인증 모듈
 */
object Auth {
    /**
     * 인증 모듈 도메인
     */
    internal const val Domain = "com.fenvozo.auth"

    /**
     * 게이트웨이 URL 키
     */
    internal const val GatewayUrlKey = "gateway_url"

    /**
     * Mega Gateway URL Key
     */
    internal const val ServerUrlKey = "mega_gateway_url"

    /**
     * Market game ID 키
     */
    internal const val MarketGameIdKey = "market_game_id"

    /**
     * Auth Sign Server URL Key
     */
    internal const val AuthSignServerUrlKey = "auth_sign_url"

    /**
     * 기본 게이트웨이 서버 URL
     */
    internal const val DefaultGatewayUrl = "https://api.platform.example"

    /**
     * Provider data key
     */
    internal const val ProviderDataKey = "provider_data"

    /**
     * Provider code key
     */
    internal const val ProviderCodeKey = "provider_cd"

    /**
     * Mega Gateway 서버 주소.
     */
    internal const val DefaultServerUrl = "https://api.platform.example"

    /**
     * Auth Sign Server URL.
     */
    internal const val DefaultAuthSignUrl = "https://s-api.platform.example"

    /**
     * 클라이언트 ID 키
     */
    internal const val ClientIdKey = "client_id"

    /**
     * 사용자 ID 키
     */
    internal const val UserIdKey = "user_id"

    /**
     * 비밀번호 키
     */
    internal const val PasswordKey = "password"

    /**
     * 서비스 ID 키
     */
    internal const val ServiceIdKey = "service_id"

    /**
     * Device Info 키
     */
    internal const val DeviceInfoKey = "device_info"

    /**
     * GDS Info 키
     */
    internal const val GdsInfoKey = "gds_info"

    /**
     * 모듈 명
     */
    internal const val ModuleName = "Auth"

    /**
     * 인증 모듈이 초기화되었는지.
     */
    internal var isInitialized = false

    /**
     * 현재 백그라운드 상태인지.
     */
    internal var inBackground = false
    /**
     * Holds the coroutine running HeartbeatLoop; runHeartbeatTimer replaces it and
     * cancelHeartbeatTimer cancels it and leaves it null.
     */
    internal var heartbeatJob: Job? = null

    /**
     * 현재 액세스 토큰
     */
    internal var accessToken: AccessToken? = null
        /**
         * Outside the object the field is written only through the setAccessToken overloads; the
         * one-argument overload replaces the field alone, with no storage, refresh timer or
         * observer call.
         */
        private set

    /**
     * Access token refresh 코루틴 Job.
     */
    internal var tokenRefreshJob: Job? = null

    /**
     * lateinit, so reading it before anything assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit internal var zone: String

    /**
     * 액세스 토큰을 반환함.
     *
     * @return 액세스 토큰
     */
    @JvmStatic
    fun getAccessToken(): AccessToken? {
        // With GUID off, the local field is ignored and the member module's token is rebuilt from
        // its JSON, so each call returns a new AccessToken object.
        if (!Constants.enableGUID) {
            return com.fenvozo.member.auth.Auth.accessToken?.run {
                AccessToken(toJSONObject())
            }
        }

        return accessToken
    }

    /**
     * Sets only the field: no enableGUID check, no storage, no log user info, no refresh timer and
     * no observer callback.
     */
    fun setAccessToken(accessToken: AccessToken?) {
        this.accessToken = accessToken
    }

    /**
     * 액세스 토큰을 설정함.
     *
     * @param context AccessToken을 저장하기 위한 컨텍스트
     * @param accessToken AccessToken
     */
    @JvmStatic
    fun setAccessToken(context: Context, accessToken: AccessToken) {
        // The token is converted through JSON into the member module's type and stored there; no
        // local state changes on this path.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.setAccessToken(context, com.fenvozo.member.auth.AccessToken(accessToken.toJSONObject()))
            return
        }

        // The change listener is attached before the token is stored and published, so it is
        // already in place when the refresh timer started below refreshes this token.
        accessToken.accessTokenChangedListener = AccessTokenChangedListener(context)
        accessToken.saveAtStorage(context)
        setLogUserInfo(context, accessToken)
        // Must be assigned before runTokenRefreshTimer, which reads getAccessToken(); assigning it
        // later would make the timer see the previous token or none.
        this.accessToken = accessToken
        runTokenRefreshTimer(context)

        // Guests get no history; for a member, one LoginHistory is added per provider user flagged
        // isLogin, all sharing this token's refreshToken and memberNumber.
        if (!accessToken.user.isGuest) {
            accessToken.user.providerUsers.forEach {
                if (it.isLogin) {
                    AccessToken.addLoginHistory(
                        context, LoginHistory(
                            it.type,
                            accessToken.refreshToken,
                            it.email,
                            accessToken.user.memberNumber,
                            it.isMain,
                        )
                    )
                }
            }
        }

        // Observers are always notified on this path, after storage, log info, timer and history
        // are updated.
        AuthObserver.callback()
    }

    /**
     * 액세스 토큰을 설정하고, notify 가 true 이면 로그인 기록을 저장한 뒤 옵저버에 알림.
     */
    internal fun setAccessToken(context: Context, accessToken: AccessToken, notify: Boolean) {
        // Same sequence as the public overload without the enableGUID branch; with notify false,
        // only storage, log info and the refresh timer change, with no history and no observer
        // callback.
        accessToken.accessTokenChangedListener = AccessTokenChangedListener(context)
        accessToken.saveAtStorage(context)
        setLogUserInfo(context, accessToken)
        this.accessToken = accessToken
        runTokenRefreshTimer(context)

        if (notify) {
            addLoginHistory(context, accessToken)
            AuthObserver.callback()
        }
    }

    /**
     * 게스트가 아니면 로그인된 연동 계정들의 로그인 기록을 저장함.
     */
    private fun addLoginHistory(context: Context, accessToken: AccessToken) {
        // Same rule as the public overload: nothing for guests, one entry per logged-in provider
        // user otherwise.
        if (!accessToken.user.isGuest) {
            accessToken.user.providerUsers.forEach {
                if (it.isLogin) {
                    AccessToken.addLoginHistory(
                        context, LoginHistory(
                            it.type,
                            accessToken.refreshToken,
                            it.email,
                            accessToken.user.memberNumber,
                            it.isMain,
                        )
                    )
                }
            }
        }
    }

    /**
     * 액세스 토큰을 삭제하고, 토큰이 있었다면 옵저버에 알림.
     */
    internal fun deleteAccessToken(context: Context) {
        // Read before the field is cleared so observers are told only when a token existed; with
        // GUID off, getAccessToken reads the member module, so the check reflects that module's
        // token.
        val hasToken = (getAccessToken() != null)
        accessToken = null
        Logger.trace(
            name = "Auth.deleteAccessToken",
            data = mapOf(
                "context" to context.toString()
            )
        )
        setLogUserInfo(context, null)
        AccessToken.deleteFromStorage(context)
        // tokenRefreshRoutine captures its token before waiting, so without this cancel a pending
        // coroutine would still refresh the token just deleted.
        cancelTokenRefreshTimer()

        if (hasToken) {
            AuthObserver.callback()
        }
    }

    /**
     * 탈퇴 시 현재 회원의 이메일 로그인 기록을 삭제함.
     */
    internal fun deleteLoginHistoriesForWithdrawal(context: Context) {
        // Only a member with an email provider user can have an email login history to remove.
        var hasEmailUser = false
        getAccessToken()?.user?.providerUsers?.forEach {
            if (it.type == EmailProviderType) {
                hasEmailUser = true
            }
        }

        if (!hasEmailUser) {
            return
        }

        // Deletes just the first history whose provider type is email and whose member number
        // matches the current token, then returns, so any further matching entries are kept.
        for (history in AccessToken.getLoginHistories(context)) {
            if (history.providerType == EmailProviderType &&
                history.memberNumber == getAccessToken()?.user?.memberNumber
            ) {
                AccessToken.deleteLoginHistories(context, listOf(history))
                return
            }
        }
    }

    /**
     * Token 만료 기간을 체크 후, refresh 하는 Timer 시작
     *
     * @param context 컨텍스트
     */
    internal fun runTokenRefreshTimer(context: Context) {
        // The previous job is cancelled first, so at most one refresh coroutine started here is
        // alive at a time.
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null

        if (getAccessToken() != null) {
            // The timer starts only when hasToken() returns true; the true fallback applies only
            // if the token became null between the two reads.
            val needsRefresh = (getAccessToken()?.hasToken() ?: true)
            if (!needsRefresh) {
                return
            }

            // A fresh scope on Dispatchers.Default, not tied to any lifecycle; the job is kept
            // only so it can be cancelled later.
            tokenRefreshJob = CoroutineScope(Dispatchers.Default).launch {
                tokenRefreshRoutine(context)
            }
        }
    }

    /**
     * After this call tokenRefreshJob is null, which is the state AuthLifecycleCallback checks
     * before refreshing on return to the foreground.
     */
    internal fun cancelTokenRefreshTimer() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
    }

    /**
     * Waits until the access token nears its expiry (a minute before, at the latest half way) and
     * refreshes it; the refreshed token starts the next wait.
     */
    private suspend fun tokenRefreshRoutine(context: Context) {
        // The token is captured once here; with no token the routine ends at once.
        val token = getAccessToken() ?: return
        // Treats expiresIn as seconds and converts to milliseconds: 3600 gives max(3540, 1800) =
        // 3540 s; 100 gives max(40, 50) = 50 s; 0 gives max(-60, 0) = 0, so delay returns at once.
        delay(maxOf(token.expiresIn - 60, token.expiresIn / 2) * 1000)
        // The empty lambda discards the refresh result here.
        token.refresh(context) {}
    }

    /**
     * heartbeat Timer 시작
     *
     * @param context 컨텍스트
     */
    internal fun runHeartbeatTimer(context: Context) {
        cancelHeartbeatTimer()

        val defaultValue = 300 // 5min.
        // Falls back to 300 seconds when the "heartbeat_sec" constant is missing.
        val heartbeatSec = Constants.get("heartbeat_sec", defaultValue)
        // HeartbeatLoop runs in its own Default scope; heartbeatJob is the only handle for
        // stopping it.
        heartbeatJob = CoroutineScope(Dispatchers.Default).launch {
            HeartbeatLoop(heartbeatSec, context).run()
        }
    }

    /**
     * Leaves heartbeatJob null, so a later runHeartbeatTimer starts a fresh loop.
     */
    internal fun cancelHeartbeatTimer() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * 초기화
     *
     * @param activity 컨텍스트 활동
     * @param listener 콜백
     */
    @JvmStatic
    fun initialize(activity: Activity, listener: (result: Result) -> Unit) {
        // With GUID off, the member module initializes; initializeCallback still notifies
        // InitializeObserver on success, but the listener is called straight from the member
        // callback, with no auth log and no UI-thread post here.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.initialize(activity) { result ->
                initializeCallback(activity, result)

                listener(result)
            }

            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.initialize",
            logTagList(LogTag.CALL),
            mapOf(
                "activity" to activity
            )
        )

        // On completion the observer is notified first, then the auth log with flag true and the
        // trace are written, and only then is the listener posted to the UI thread.
        val callback = { result: Result ->
            initializeCallback(activity, result)

            addAuthLog(activity.applicationContext, "initialize", result, flag = true)
            Logger.trace(
                LogLevel.INFO,
                "Auth.initialize",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        // InitializeTask runs off the UI thread with a null version; it gets the application
        // context plus the activity itself.
        ThreadHelper.runOnDefaultThread(
            InitializeTask(
                activity.applicationContext,
                callback,
                this@Auth,
                null,
                activity,
            )
        )
    }

    /**
     * 초기화
     *
     * @param activity 컨텍스트 활동
     * @param version appVersion
     * @param listener 콜백
     */
    @JvmStatic
    fun initialize(activity: Activity, version: String, listener: (result: Result) -> Unit) {
        // Same flow as the other overload, except the version is passed to the member module, the
        // auth log and InitializeTask.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.initialize(activity, version) { result ->
                initializeCallback(activity, result)

                listener(result)
            }

            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.initialize",
            logTagList(LogTag.CALL),
            mapOf(
                "activity" to activity,
                "version" to version,
            )
        )

        val callback = { result: Result ->
            initializeCallback(activity, result)

            addAuthLog(activity.applicationContext, "initialize", result, flag = true, version = version)
            Logger.trace(
                LogLevel.INFO,
                "Auth.initialize",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        ThreadHelper.runOnDefaultThread(
            InitializeTask(
                activity.applicationContext,
                callback,
                this@Auth,
                version,
                activity,
            )
        )
    }

    /**
     * 초기화에 성공하면 초기화 옵저버에 알림.
     */
    private fun initializeCallback(activity: Activity, result: Result) {
        // Failed results reach only the listener; InitializeObserver hears only about successes.
        if (result.isSuccessful) {
            InitializeObserver.callback(activity)
        }
    }

    /**
     * 액티비티 생명주기 콜백을 등록함.
     */
    internal fun setLifecycleCallback(activity: Activity) {
        val applicationContext = activity.applicationContext
        // Registered on the application with the application context, so the callback keeps no
        // reference to the activity; each call adds one more registration.
        activity.application.registerActivityLifecycleCallbacks(AuthLifecycleCallback(applicationContext))
    }

    internal fun setNetworkObserver() {
        // NetworkStateListener receives the network state changes.
        NetworkObserver.observe(NetworkStateListener)
    }

    /**
     * 매니페스트 메타데이터의 환경 값을 반환함.
     */
    internal fun getZone(context: Context): String? {
        // Reads the meta-data bundle that PackageManager.GET_META_DATA requests for this app's own
        // package.
        val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Null when the manifest has no meta-data bundle or no "com.fenvozo.environment" entry.
        return applicationInfo.metaData?.getString("com.fenvozo.environment")
    }

    /**
     * 점검 설정이 있으면 화이트리스트 사용자인지 서버에 확인함.
     */
    internal fun checkMaintenance(context: Context, listener: (Boolean, String) -> Unit) {
        // An empty or missing "maintenance_config" means no maintenance: the listener gets false
        // and the empty string at once, with no network call.
        val maintenanceConfig = Constants.get("maintenance_config", "")
        if (maintenanceConfig.isEmpty()) {
            listener(false, maintenanceConfig)
            return
        }

        // With a config present, the whitelist lookup by service ID and device ID, sent with an
        // Accept-Language header, decides what MaintenanceCheckCallback reports alongside the
        // config.
        val maintenanceCallback = MaintenanceCheckCallback(listener, maintenanceConfig)
        val serverUrl = Constants.get(ServerUrlKey, DefaultServerUrl)
        val headers = mapOf("Accept-Language" to Localization.getLanguageString(context))
        val deviceId = Utils.getDeviceId(context)
        val serviceId = Constants.get(ServiceIdKey, "")
        MegaGateway.fetchWhiteListUser(serverUrl, serviceId, deviceId, headers, maintenanceCallback)
    }

    internal fun getAppUpdate(): JSONObject? {
        // Returns null when "update_config" is missing or empty, or is not valid JSON.
        val updateConfig = Constants.get("update_config", "")
        if (updateConfig.isNotEmpty()) {
            return try {
                JSONObject(updateConfig)
            } catch (e: JSONException) {
                null
            }
        }

        return null
    }

    // 1: 강제 업데이트, 2: 그 외 업데이트, 3: 업데이트 정보 없음
    internal fun getAppVersionStatus(appUpdate: JSONObject?): Int {
        // Mapping: null input gives 3; a missing "update_type" makes getString throw, which also
        // gives 3; "ENFORCE_UPDATE" gives 1; any other string, for example "OPTIONAL", gives 2.
        if (appUpdate == null) {
            return 3
        }

        val isEnforceUpdate = try {
            appUpdate.getString("update_type") == "ENFORCE_UPDATE"
        } catch (e: JSONException) {
            return 3
        }

        return if (isEnforceUpdate) 1 else 2
    }

    /**
     * Wraps the message with code 30001 under the Auth domain.
     */
    internal fun getAuthConfigurationErrorResult(message: String): Result {
        return Result(Domain, AuthConfigurationError, message)
    }

    /**
     * 로그아웃
     *
     * @param context 컨텍스트
     */
    @JvmStatic
    fun logout(context: Context) {
        // With GUID off, logout is left entirely to the member module, with no trace or auth log
        // here.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.logout(context)
            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.logout",
            data = mapOf(
                "context" to context.toString()
            )
        )

        // Logged before the token is cleared so the member number is still readable; with no
        // token, memberNumber is null and the log has no parameters.
        addAuthLog(context, "logout", memberNumber = getAccessToken()?.user?.memberNumber)

        // Repeats deleteAccessToken's steps: observers are told only if a token existed.
        val hasToken = (getAccessToken() != null)
        accessToken = null
        Logger.trace(
            name = "Auth.deleteAccessToken",
            data = mapOf(
                "context" to context.toString()
            )
        )
        setLogUserInfo(context, null)
        AccessToken.deleteFromStorage(context)
        // Cancels only the refresh job; the heartbeat timer keeps running after logout.
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null

        if (hasToken) {
            AuthObserver.callback()
        }
    }

    /**
     * 로그인 요청
     *
     * @param context 컨텍스트
     * @param provider 연동 타입
     * @param providerLoginMap 연동 계정 로그인 정보
     * @param isLink 연동 여부
     * @param listener 콜백
     */
    fun login(context: Context, provider: Provider, providerLoginMap: Map<String, String>, isLink: Boolean = false, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        // The URL, client ID and service ID come from Constants, with an empty string as the
        // default for both IDs; the built body goes to LoginRequestCallback together with isLink.
        val authSignServerUrl = Constants.get(AuthSignServerUrlKey, DefaultAuthSignUrl)
        val clientId = Constants.get(ClientIdKey, "")
        val serviceId = Constants.get(ServiceIdKey, "")
        requestGuidRegistration(
            clientId,
            serviceId,
            provider.providerCode,
            providerLoginMap,
            LoginRequestCallback(isLink, context, authSignServerUrl, listener)
        )
    }

    /**
     * GUID 회원가입 요청
     */
    internal fun doRegisterGUID(context: Context, provider: Provider, providerLoginMap: Map<String, String>, list: List<TermsOfServiceData>, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        // Same body as login, but handed to RegisterGuidCallback, which also carries the terms
        // list and the current language.
        val authSignServerUrl = Constants.get(AuthSignServerUrlKey, DefaultAuthSignUrl)
        val clientId = Constants.get(ClientIdKey, "")
        val serviceId = Constants.get(ServiceIdKey, "")
        val lang = Localization.getLanguageString(context)
        requestGuidRegistration(
            clientId,
            serviceId,
            provider.providerCode,
            providerLoginMap,
            RegisterGuidCallback(provider, list, context, authSignServerUrl, lang, listener)
        )
    }

    /**
     * 인증 요청 본문을 만들어 function 에 전달함.
     */
    private fun requestGuidRegistration(clientId: String, serviceId: String, providerCode: String, providerLoginMap: Map<String, String>, function: (JSONObject) -> Unit) {
        // client_id, service_id, provider_cd and device_info are present in every body built here.
        val body = JSONObject()
        body.putIgnoreException(ClientIdKey, clientId)
        body.putIgnoreException(ServiceIdKey, serviceId)
        body.putIgnoreException(ProviderCodeKey, providerCode)

        val deviceInfo = CommonLog.makeDeviceInfo()
        // carrier and runningPlatformType are stripped from the device info before it is sent.
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")
        body.putIgnoreException(DeviceInfoKey, deviceInfo)

        try {
            // The "gds" constant defaults to "{}"; if it is not valid JSON, gds_info is left out
            // of the body.
            body.putIgnoreException(GdsInfoKey, JSONObject(Constants.get("gds", "{}")))
        } catch (_: JSONException) {
        }

        // Captcha-Token, fb_account_list 는 본문에, 나머지는 provider_data 에 넣음.
        val providerData = JSONObject()
        // Example: {"user_id":"a","password":"p","Captcha-Token":"t","x":"y"} gives provider_data
        // {user_id:a, password:p, x:y} and a top-level Captcha-Token t; fb_account_list must parse
        // as a JSON array or it is dropped.
        for ((key, value) in providerLoginMap) {
            when (key) {
                UserIdKey -> providerData.putIgnoreException(UserIdKey, value)
                PasswordKey -> providerData.putIgnoreException(PasswordKey, value)
                "Captcha-Token" -> body.putIgnoreException(key, value)
                "fb_account_list" -> {
                    try {
                        body.putIgnoreException("fb_account_list", JSONArray(value))
                    } catch (_: JSONException) {
                    }
                }
                else -> providerData.putIgnoreException(key, value)
            }
        }

        body.putIgnoreException(ProviderDataKey, providerData)
        // The callback runs synchronously on the calling thread with the finished body.
        function(body)
    }

    /**
     * Maps the "environment" constant to a service ID string; a missing constant defaults to
     * "live", which falls to the else branch, as does any unlisted value.
     */
    private fun getEnvironmentServiceId(): String {
        val environment = Constants.get("environment", "live")

        return when (environment) {
            "sandbox" -> {
                "222"
            }

            "qa", "qa2" -> {
                "274"
            }

            "dev" -> {
                "Stove"
            }

            else -> {
                "10"
            }
        }
    }

    /**
     * 회원가입 요청에 넣을 플랫폼 약관 동의 정보
     */
    private fun makeStoveTermsOfServiceList(termsOfServices: List<TermsOfServiceData>): JSONObject {
        val nation = Constants.get("nation", "")
        val ip = Constants.get("ip", "")
        val agreeArray = JSONArray()
        for (termsOfService in termsOfServices) {
            // Only agreed terms whose serviceId equals the environment service ID add their
            // sequence; getEnvironmentServiceId is evaluated again for each entry.
            if (termsOfService.isAgreed && getEnvironmentServiceId() == termsOfService.serviceId) {
                agreeArray.put(termsOfService.sequence)
            }
        }
        // Every field except terms_nos, nation and ip is a fixed value; an empty agree list still
        // produces the object with an empty terms_nos.
        val list = JSONObject()
        list.putIgnoreException("service_type", "stove.game_id")
        list.putIgnoreException("service_id", getEnvironmentServiceId())
        list.putIgnoreException("viewarea_id", "STC_REMO")
        list.putIgnoreException("platform", "MOBILE")
        list.putIgnoreException("terms_nos", agreeArray)
        list.putIgnoreException("nation", nation)
        list.putIgnoreException("ip", ip)
        return list
    }

    /**
     * 회원가입 요청에 넣을 게임 약관 동의 정보
     */
    private fun makeGameTermsOfServiceList(termsOfServices: List<TermsOfServiceData>): JSONObject {
        // Same shape as the platform list, but filtered by the configured service_id, so an agreed
        // entry appears in both lists only when the two service IDs are equal.
        val serviceId = Constants.get("service_id", "")
        val nation = Constants.get("nation", "")
        val ip = Constants.get("ip", "")
        val agreeArray = JSONArray()
        for (termsOfService in termsOfServices) {
            if (termsOfService.isAgreed && serviceId == termsOfService.serviceId) {
                agreeArray.put(termsOfService.sequence)
            }
        }
        val list = JSONObject()
        list.putIgnoreException("service_type", "stove.game_id")
        list.putIgnoreException("service_id", serviceId)
        list.putIgnoreException("viewarea_id", "STC_REMO")
        list.putIgnoreException("platform", "MOBILE")
        list.putIgnoreException("terms_nos", agreeArray)
        list.putIgnoreException("nation", nation)
        list.putIgnoreException("ip", ip)
        return list
    }

    /**
     * 탈퇴 취소를 요청함.
     *
     * @param context 컨텍스트
     * @param token 회원 토큰
     * @param listener 콜백
     */
    @JvmStatic
    fun cancelWithdrawal(context: Context, token: String, listener: (result: Result) -> Unit) {
        // With GUID off, the member module handles the call and the listener is wrapped directly,
        // with no auth log.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.cancelWithdrawal(context, token) { result ->
                listener(result)
            }
            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.cancelWithdrawal",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context.toString(),
            )
        )

        // The auth log comes before the trace, and the listener is always delivered on the UI
        // thread.
        val callback = { result: Result ->
            addAuthLog(context, "Auth.cancelWithdrawal", result)

            Logger.trace(
                LogLevel.INFO,
                "Auth.cancelWithdrawal",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        ThreadHelper.runOnDefaultThread(
            CancelWithdrawalTask(
                context,
                token,
                callback
            )
        )
    }

    /**
     * 계정 활성화를 요청함.
     *
     * @param context 컨텍스트
     * @param memberNumber 회원 번호
     * @param token 회원 토큰
     * @param listener 콜백
     */
    @JvmStatic
    fun activateAccount(context: Context, memberNumber: Long, token: String, listener: (result: Result) -> Unit) {
        // With GUID off, the member module handles activation and no auth log is written here.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.activateAccount(context, memberNumber, token) { result ->
                listener(result)
            }

            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.activateAccount",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context.toString(),
                "member_number" to memberNumber,
            )
        )

        // memberNumber is passed to addAuthLog as well, so it is logged next to the result.
        val callback = { result: Result ->
            addAuthLog(context, "Auth.activateAccount", result, memberNumber)

            Logger.trace(
                LogLevel.INFO,
                "Auth.activateAccount",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        ThreadHelper.runOnDefaultThread(
            ActivateAccountTask(
                context,
                memberNumber,
                token,
                callback
            )
        )
    }

    /**
     * GUID 회원가입 API 요청
     *
     * @param context 컨텍스트
     * @param type 회원가입타입
     * @param providerLoginMap 연동 계정 로그인 정보
     * @param list 약관 정보
     * @param birth 생년월일
     * @param nation 국가코드
     * @param listener 콜백
     */
    internal fun doRegisterMember(context: Context, type: Int, providerLoginMap: Map<String, String>, list: List<TermsOfServiceData>, birth: String, nation: String, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        // Unlike requestGuidRegistration, the provider fields go to the top level of the body and
        // the headers come from Gateway.makeHeaders with the current language.
        val authSignServerUrl = Constants.get(AuthSignServerUrlKey, DefaultAuthSignUrl)
        val lang = Localization.getLanguageString(context)
        val headers = Gateway.makeHeaders(context, language = lang)
        val body = JSONObject()

        body.putIgnoreException("game_version", Utils.getAppVersion(context))
        body.putIgnoreException("join_type", type)
        body.putIgnoreException(MarketGameIdKey, Constants.get(MarketGameIdKey, ""))

        // 기존 user_id -> member_id 변경
        // fb_account_list는 JSONArray 타입.
        for ((key, value) in providerLoginMap) {
            when (key) {
                // user_id is sent as member_id; every other key keeps its name at the top level.
                UserIdKey -> body.putIgnoreException("member_id", value)
                PasswordKey -> body.putIgnoreException("password", value)
                "Captcha-Token" -> body.putIgnoreException(key, value)
                "fb_account_list" -> {
                    try {
                        body.putIgnoreException("fb_account_list", JSONArray(value))
                    } catch (_: JSONException) {
                    }
                }
                else -> body.putIgnoreException(key, value)
            }
        }

        body.putIgnoreException(ServiceIdKey, Constants.get(ServiceIdKey, ""))
        // terms_agree always holds two objects, the platform terms first and the game terms
        // second.
        val agree = JSONArray()
        agree.put(makeStoveTermsOfServiceList(list))
        agree.put(makeGameTermsOfServiceList(list))
        body.putIgnoreException("terms_agree", agree)
        // Birth is sent only for a non-zero join type with a non-empty value; type 0 with a birth
        // string omits it.
        if (type != 0 && birth.isNotEmpty()) {
            body.putIgnoreException("birth", birth)
        }

        try {
            val gds = JSONObject(Constants.get("gds", "{}"))
            gds.putIgnoreException("lang", lang)
            // The nation override needs a non-zero type, a birth and a nation; gds.put can throw
            // JSONException, which the catch below turns into a body with no gds_info, as it also
            // does for an invalid "gds" constant.
            if (type != 0 && birth.isNotEmpty() && nation.isNotEmpty()) {
                gds.put("is_default", false)
                gds.put("nation", nation)
            }

            body.putIgnoreException(GdsInfoKey, gds)
        } catch (_: JSONException) {
        }

        val deviceInfo = CommonLog.makeDeviceInfo()
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")
        body.putIgnoreException(DeviceInfoKey, deviceInfo)
        // The listener always receives a null token here, whatever the result.
        MegaGateway.gameMember(
            authSignServerUrl,
            headers,
            body,
            { result -> listener(result, null) }
        )
    }

    /**
     * 게임 탈퇴 취소를 요청함.
     *
     * @param context 컨텍스트
     * @param listener 콜백
     */
    @JvmStatic
    fun cancelGameWithdraw(context: Context, listener: (result: Result) -> Unit) {
        // There is no enableGUID branch here; the task path always runs.
        Logger.trace(
            LogLevel.INFO,
            "Auth.cancelGameWithdraw",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context.toString(),
            )
        )

        // Here the trace is written before the auth log; the listener is still posted to the UI
        // thread last.
        val callback = { result: Result ->
            Logger.trace(
                LogLevel.INFO,
                "Auth.cancelGameWithdraw",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            addAuthLog(context, "Auth.cancelGameWithdraw", result)
            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        ThreadHelper.runOnDefaultThread(
            CancelGameWithdrawTask(
                context,
                callback
            )
        )
    }

    /**
     * 게임 탈퇴 상태를 확인함.
     *
     * @param context 컨텍스트
     * @param listener 콜백
     */
    @JvmStatic
    fun checkGameWithdraw(context: Context, listener: (result: Result) -> Unit) {
        // Same structure as cancelGameWithdraw, with no enableGUID branch.
        Logger.trace(
            LogLevel.INFO,
            "Auth.checkGameWithdraw",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context.toString(),
            )
        )

        val callback = { result: Result ->
            Logger.trace(
                LogLevel.INFO,
                "Auth.checkGameWithdraw",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            addAuthLog(context, "Auth.checkGameWithdraw", result)
            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        ThreadHelper.runOnDefaultThread(
            CheckGameWithdrawTask(
                context,
                callback
            )
        )
    }

    /**
     * 인증되지 않은 상태의 에러 결과값
     */
    val unauthorizedErrorResult: Result by lazy {
        // Built once, on first access, and shared afterwards.
        Result(Domain, UnauthorizedError, "Should initialize Auth module first.")
    }

    /**
     * 회원가입
     *
     * @param activity 컨텍스트 활동
     * @param provider 연동 타입
     * @param list 약관 정보
     * @param listener 콜백
     */
    @JvmStatic
    fun register(activity: Activity, provider: Provider, list: List<TermsOfServiceData>, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        if (!Constants.enableGUID) {
            // Terms are converted through JSON; entries for which from() returns null are dropped.
            val memberTermsList = arrayListOf<com.fenvozo.member.auth.termsofservice.TermsOfServiceData>()
            for (t in list) {
                com.fenvozo.member.auth.termsofservice.TermsOfServiceData.from(t.toJSONObject())?.let {
                    memberTermsList.add(it)
                }
            }

            com.fenvozo.member.auth.Auth.register(activity, provider, memberTermsList) { result, accessToken ->
                listener(result, accessToken?.run {
                    AccessToken(toJSONObject())
                })
            }

            return
        }

        // Only the sequences go into the trace, not the full terms objects.
        val sequences = list.map { it.sequence }

        Logger.trace(
            LogLevel.INFO,
            "Auth.register",
            logTagList(LogTag.CALL),
            mapOf(
                "activity" to activity,
                "provider_code" to provider.providerCode,
                "terms_of_service_list" to sequences,
            )
        )

        // loginEnvironment comes from the task and goes into the auth log; the event_tag extra is
        // present only for successful results.
        val callback = { result: Result, accessToken: AccessToken?, loginEnvironment: String? ->
            addAuthLog(activity.applicationContext, "register", result, provider = provider.providerCode, flag = true, extra = getAdditionalParameters(result), joinMethod = provider.providerCode, loginEnvironment = loginEnvironment)

            val logTag = logTagList(LogTag.CALLBACK)
            Logger.trace(
                LogLevel.INFO,
                "Auth.register",
                logTag,
                buildMap<String, Any?> {
                    // access_token is put in the trace only when the task produced a token.
                    put("result", result.toJSONObject())
                    if (accessToken != null) {
                        put("access_token", accessToken.toJSONObject())
                    }
                }
            )

            ThreadHelper.runOnUiThread(
                LoginUiTask(
                    listener,
                    result,
                    accessToken
                )
            )
        }

        // BirthNationLoginAction runs on the default thread and calls back with the result, the
        // token and the login environment.
        ThreadHelper.runOnDefaultThread(
            BirthNationLoginAction(
                activity,
                provider,
                list,
                callback
            )
        )
    }

    /**
     * 로그인
     *
     * @param activity 컨텍스트 활동
     * @param provider 연동 타입
     * @param listener 콜백
     */
    @JvmStatic
    fun login(activity: Activity, provider: Provider, listener: (result: Result, accessToken: AccessToken?) -> Unit) {
        if (!Constants.enableGUID) {
            // A provider of this module's app-provider class is swapped for the member module's
            // counterpart; any other provider is passed unchanged.
            val memberProvider = if (provider is StoveAppProvider) {
                com.fenvozo.member.auth.StoveAppProvider()
            } else {
                provider
            }

            com.fenvozo.member.auth.Auth.login(activity, memberProvider) { result, accessToken ->
                listener(result, accessToken?.run {
                    AccessToken(toJSONObject())
                })
            }

            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.login",
            logTagList(LogTag.CALL),
            mapOf(
                "activity" to activity,
                "provider_code" to provider.providerCode,
            )
        )

        // Same logging as register, plus loginType "login".
        val callback = { result: Result, accessToken: AccessToken?, loginEnvironment: String? ->
            addAuthLog(activity.applicationContext, "login", result, provider = provider.providerCode, flag = true, loginType = "login", extra = getAdditionalParameters(result), joinMethod = provider.providerCode, loginEnvironment = loginEnvironment)
            Logger.trace(
                LogLevel.INFO,
                "Auth.login",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "access_token" to accessToken?.toJSONObject()
                )
            )

            ThreadHelper.runOnUiThread(
                LoginUiTask(
                    listener,
                    result,
                    accessToken
                )
            )
        }

        // LoginTask performs the provider login off the UI thread.
        ThreadHelper.runOnDefaultThread(
            LoginTask(
                activity,
                provider,
                callback
            )
        )
    }

    /**
     * 탈퇴를 요청함.
     *
     * @param context 컨텍스트
     * @param listener 콜백
     */
    @JvmStatic
    fun withdraw(context: Context, listener: (result: Result) -> Unit) {
        // With GUID off, the member module performs the withdrawal, with no trace or auth log
        // here.
        if (!Constants.enableGUID) {
            com.fenvozo.member.auth.Auth.withdraw(context) {
                listener(it)
            }
            return
        }

        Logger.trace(
            LogLevel.INFO,
            "Auth.withdraw",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context.toString(),
            )
        )

        val callback = { result: Result ->
            Logger.trace(
                LogLevel.INFO,
                "Auth.withdraw",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            addAuthLog(context, "Auth.withdraw", result)
            ThreadHelper.runOnUiThread(
                ResultDeliveryTask(
                    listener,
                    result
                )
            )
        }

        // WithdrawTask does the request; the callback above logs the result and posts it to the UI
        // thread.
        ThreadHelper.runOnDefaultThread(
            WithdrawTask(
                context,
                callback
            )
        )
    }

    /**
     * 성공한 결과이면 로그에 추가할 event_tag 정보를 반환함.
     *
     * @param result 결과
     */
    fun getAdditionalParameters(result: Result): JSONObject? {
        // Failed results return null, so no event_tag extra is logged for them.
        var json: JSONObject? = null
        if (result.isSuccessful) {
            json = JSONObject()
            json.putIgnoreException("event_tag", "stove_mobile_sdk")
        }

        return json
    }

    /**
     * 로그 모듈과 Logger 에 사용자 정보를 설정함. accessToken 이 null 이면 비움.
     */
    private fun setLogUserInfo(context: Context, accessToken: AccessToken?) {
        // The log policy is refreshed before the user info changes, including when it is cleared.
        Logger.updatePolicy()
        if (accessToken == null) {
            // Clearing gives Log an empty JSONObject and gives Logger null.
            Log.setUserInfo(context, JSONObject())
            Logger.setUserInfo(null)
            return
        }

        // The first provider user flagged isLogin supplies oauth_type and provider_code; if there
        // is none, both keys are omitted.
        val loginUser = accessToken.user.providerUsers.firstOrNull { it.isLogin }
        val userInfo = JSONObject()
        userInfo.putIgnoreException("user_id", accessToken.user.userId)
        userInfo.putIgnoreException("token", accessToken.token)
        if (loginUser != null) {
            userInfo.putIgnoreException("oauth_type", loginUser.type)
        }
        accessToken.user.gameProfile?.let { gameProfile ->
            gameProfile.characterNumber?.let {
                // Stored as a Long here, while the Logger copy below stores the same value as a
                // string.
                userInfo.putIgnoreException("character_no", it.toLong())
            }
            gameProfile.world?.let {
                userInfo.putIgnoreException("world_id", it)
            }
        }

        // 토큰은 trace 로그에 남기지 않음.
        val tracedUserInfo = JSONObject(userInfo.toString())
        tracedUserInfo.remove("token")
        Logger.trace(
            name = "Auth.setLogUserInfo",
            data = mapOf(
                "user_info" to tracedUserInfo
            )
        )
        Log.setUserInfo(context, userInfo)

        // Logger gets a separate object keyed by guid, with provider_code, a string character_no
        // and world_id, and no token.
        val loggerUserInfo = JSONObject()
        loggerUserInfo.putIgnoreException("guid", accessToken.user.userId)
        loginUser?.code?.let {
            loggerUserInfo.putIgnoreException("provider_code", it)
        }
        accessToken.user.gameProfile?.let { gameProfile ->
            gameProfile.characterNumber?.let {
                loggerUserInfo.putIgnoreException("character_no", it.toLong().toString())
            }
            gameProfile.world?.let {
                loggerUserInfo.putIgnoreException("world_id", it)
            }
        }
        Logger.setUserInfo(loggerUserInfo)
    }

    /**
     * 인증 관련 로그를 추가함.
     * result 가 있으면 결과와 부가 정보를, 없으면 회원 번호만 파라미터로 남김.
     */
    internal fun addAuthLog(
        context: Context,
        name: String,
        result: Result? = null,
        memberNumber: Long? = null,
        provider: String? = null,
        flag: Boolean = false,
        loginType: String? = null,
        extra: JSONObject? = null,
        joinMethod: String? = null,
        version: String? = null,
        loginEnvironment: String? = null,
    ) {
        // With a result, optional keys are added only when non-null; without one, only
        // memberNumber is kept. For example, a call with memberNumber 5 gives {"memberNumber":5},
        // and a call with neither gives null parameters.
        var parameters: JSONObject? = null
        if (result != null) {
            parameters = JSONObject()
            parameters.putIgnoreException("result", result.toJSONObject())
            if (memberNumber != null) {
                parameters.putIgnoreException("memberNumber", memberNumber)
            }
            if (provider != null) {
                parameters.putIgnoreException("provider", provider)
            }
            if (loginType != null) {
                parameters.putIgnoreException("login_type", loginType)
            }
            if (joinMethod != null) {
                parameters.putIgnoreException("join_method", joinMethod)
            }
            if (version != null) {
                parameters.putIgnoreException("version", version)
            }
            if (loginEnvironment != null) {
                parameters.putIgnoreException("login_environment", loginEnvironment)
            }
        } else if (memberNumber != null) {
            parameters = JSONObject()
            parameters.putIgnoreException("memberNumber", memberNumber)
        }

        // flag is passed only to AuthLogCallback; the parameters and the extra object travel in
        // the LogEvent.
        Log.add(context, LogEvent(name, null, null, null, parameters, extra, false), AuthLogCallback(flag, context))
    }

    /**
     * Error codes paired with Domain in Result objects, for example 30002 in
     * unauthorizedErrorResult.
     */
    internal const val AuthConfigurationError = 30001
    internal const val UnauthorizedError = 30002
    internal const val MaintenanceError = 30003
    internal const val AppUpdateError = 30004

    /**
     * Compared against provider user types and login history provider types, as in
     * deleteLoginHistoriesForWithdrawal.
     */
    internal const val EmailProviderType = 1
    internal const val GuestProviderType = 0

    internal const val RefreshTokenKey = "refresh_token"
}
