/*
 * Exposes email-account operations to callers: sign-in, registration, password change and
 * recovery, email verification and session removal. Most public calls log a trace, then on a
 * background thread build headers with MegaGateway.makeHeaders and a JSON body, and pass both to a
 * MegaGateway endpoint. That endpoint's result callback receives the listener. Login and
 * registration instead run a task whose callback records analytics events and posts the listener
 * to the UI thread. Configuration comes from Constants and the signed-in user from Auth, both read
 * fresh on every call. When the caller's userInfo carries a "Captcha-Token" header, a captcha
 * submit event is logged before the request, and for login and registration a verify event is
 * logged after it.
 */
package com.fenvozo.auth.ui.email

import android.content.Context
import com.fenvozo.auth.Auth
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.FetchVerifiedTask
import com.fenvozo.auth.ui.GenerateResultForwarder
import com.fenvozo.auth.ui.LoginForGameTask
import com.fenvozo.auth.ui.LoginTask
import com.fenvozo.auth.ui.RegisterTask
import com.fenvozo.auth.ui.ResultCallbackRunner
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

/**
 * Holds no mutable fields, so calls share nothing except the values read from Constants and Auth
 * when each request is built.
 */
object Email {

    /**
     * Sends the current and new password to the gateway_url endpoint; the userInfo overload
     * further down targets auth_sign_url and adds a Service-ID header and caller headers.
     */
    @JvmStatic
    fun changePassword(
        context: Context,
        currentPassword: String,
        changePassword: String,
        logoutType: String? = null,
        listener: (result: Result) -> Unit
    ) {
        // Only the context and logout type go into the trace map, so neither password is written
        // to the trace.
        Logger.trace(
            LogLevel.INFO,
            "Email.changePassword",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context,
                "logout_type" to logoutType
            )
        )

        // Building the request and calling the gateway happen off the caller's thread, so this
        // method returns at once and the result arrives only through EmailResultCallback.
        ThreadHelper.runOnDefaultThread {
            // Constants.get takes a key and a default, so this gateway address is used when no
            // gateway_url is configured.
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            val language = Localization.getLanguageString(context)
            // With no signed-in user this is null, and makeHeaders receives null as the token.
            val provider = Auth.getAccessToken()?.token
            val headers = MegaGateway.makeHeaders(context, provider, language)
            val body = JSONObject()
            body.putIgnoreException("current_password", currentPassword)
            body.putIgnoreException("password", changePassword)
            // When logoutType is null the key is left out of the body entirely, rather than being
            // sent with a null value.
            if (logoutType != null) {
                body.putIgnoreException("logoutType", logoutType)
            }

            MegaGateway.changePassword(
                gatewayUrl,
                headers,
                body,
                EmailResultCallback(context, "Email.changePassword", listener)
            )
        }
    }

    @Deprecated(
        message = "Deprecated : Use the api `changePassword()`",
    )
    /**
     * Checks a password against the gateway for the signed-in member, identified by member_no and
     * the configured market_game_id.
     */
    @JvmStatic
    fun confirmPassword(
        context: Context,
        password: String,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "Email.confirmPassword",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context,
            )
        )

        ThreadHelper.runOnDefaultThread {
            // The token is read once, so the header token and member_no both come from the same
            // token snapshot.
            val accessToken = Auth.getAccessToken()
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            val language = Localization.getLanguageString(context)
            val provider = accessToken?.token
            val headers = MegaGateway.makeHeaders(context, provider, language)
            val body = JSONObject()
            body.putIgnoreException("accountType", 1)
            body.putIgnoreException(
                "market_game_id",
                Constants.get("market_game_id", "")
            )
            // Falls back to 0L when there is no token or no user, so the request is still sent
            // rather than failing locally.
            body.putIgnoreException("member_no", accessToken?.user?.memberNumber ?: 0L)
            body.putIgnoreException("password", password)

            MegaGateway.checkPassword(
                gatewayUrl,
                headers,
                body,
                EmailResultCallback(context, "Email.confirmPassword", listener)
            )
        }
    }

    /**
     * FetchVerifiedTask does the work on the default thread and hands its outcome to the wrapper
     * callback below. The wrapper returns the verified flag and the email address.
     */
    @JvmStatic
    fun fetchVerified(
        context: Context,
        session: String?,
        listener: (result: Result, verified: Boolean?, email: String?) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "Email.fetchVerified",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context,
                "session_id" to session
            )
        )

        // Runs on whatever thread the task calls back from: it traces the result, records an
        // event, and only then posts the listener to the UI thread through ResultCallbackRunner.
        val callback = { result: Result, verified: Boolean?, email: String? ->
            Logger.trace(
                LogLevel.INFO,
                "Email.fetchVerified",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "verified" to verified
                )
            )
            logEvent(
                context = context,
                eventName = "Email.fetchVerified",
                result = result
            )
            ThreadHelper.runOnUiThread(
                ResultCallbackRunner(listener, result, verified, email)
            )
        }
        ThreadHelper.runOnDefaultThread(FetchVerifiedTask(context, session, callback))
    }

    @JvmStatic
    fun findPassword(context: Context, email: String, listener: (result: Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "Email.findPassword",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context
            )
        )

        ThreadHelper.runOnDefaultThread {
            val authSignUrl =
                Constants.get("auth_sign_url", "https://s-api.gateway.example")
            val token = Auth.getAccessToken()?.token
            val language = Localization.getLanguageString(context)
            // No language argument here, because the language is added to the body two steps
            // below.
            val headers = MegaGateway.makeHeaders(context, token)

            val body = JSONObject()
            // A signed-in user is identified by the token, so the address is sent only without one
            if (token == null) {
                body.putIgnoreException("email", email)
            }
            body.putIgnoreException("language", language)

            MegaGateway.findPassword(
                authSignUrl,
                headers,
                body,
                EmailResultCallback(context, "Email.findPassword", listener)
            )
        }
    }

    /**
     * Signs in with email and password through LoginTask. userInfo is passed on to the task and is
     * also what decides whether captcha events are logged.
     */
    @JvmStatic
    fun login(
        context: Context,
        email: String,
        password: String,
        userInfo: Map<String, Any?>? = null,
        listener: (result: Result, loginUserInfo: Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "Email.login",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context,
                "user_info" to userInfo
            )
        )

        // The submit event is recorded on the caller's thread before the task is queued, so it
        // always precedes the matching verify event.
        if (checkCaptcha(userInfo)) {
            logEvent(
                context = context,
                eventName = "captcha.submit",
                type = "login"
            )
        }

        // Order inside the callback: sign-in event tagged with EmailProvider's code as
        // join_method, then the captcha verify event, then the trace, and last the UI-thread
        // dispatch through ListenerRunnable.
        val callback = { result: Result, loginUserInfo: Map<String, String> ->
            logEvent(
                context = context,
                eventName = "Email.login",
                result = result,
                provider = EmailProvider()
            )
            if (checkCaptcha(userInfo)) {
                logEvent(
                    context = context,
                    eventName = "captcha.verify",
                    result = result,
                    type = "login"
                )
            }

            Logger.trace(
                LogLevel.INFO,
                "Email.login",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "login_user_info" to JSONObject(loginUserInfo)
                )
            )

            ThreadHelper.runOnUiThread(ListenerRunnable(result, loginUserInfo, listener))
        }

        // LoginTask runs on the default thread and calls callback when the sign-in finishes.
        ThreadHelper.runOnDefaultThread(
            LoginTask(context, email, password, userInfo, callback)
        )
    }

    @JvmStatic
    fun loginForGame(
        context: Context,
        email: String,
        password: String,
        userInfo: Map<String, Any?>? = null,
        listener: (result: Result, loginUserInfo: Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "Email.loginForGame",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context,
                "user_info" to userInfo
            )
        )

        // Same captcha check as login, so the submit and verify events also carry type "login"
        // here.
        if (checkCaptcha(userInfo)) {
            logEvent(
                context = context,
                eventName = "captcha.submit",
                type = "login"
            )
        }

        val callback = { result: Result, loginUserInfo: Map<String, String> ->
            logEvent(
                context = context,
                eventName = "Email.loginForGame",
                result = result,
                provider = EmailProvider()
            )
            if (checkCaptcha(userInfo)) {
                logEvent(
                    context = context,
                    eventName = "captcha.verify",
                    result = result,
                    type = "login"
                )
            }

            Logger.trace(
                LogLevel.INFO, "Email.loginForGame", logTagList(LogTag.CALLBACK), mapOf(
                    "result" to result.toJSONObject(),
                    "login_user_info" to JSONObject(loginUserInfo)
                )
            )

            ThreadHelper.runOnUiThread(ListenerRunnable(result, loginUserInfo, listener))
        }

        ThreadHelper.runOnDefaultThread(
            LoginForGameTask(context, email, password, userInfo, callback)
        )
    }

    /**
     * Creates an account through RegisterTask and passes along the terms-of-service list the user
     * saw.
     */
    @JvmStatic
    fun register(
        context: Context,
        email: String,
        password: String,
        list: List<TermsOfServiceData>,
        userInfo: Map<String, Any?>? = null,
        listener: (result: Result, loginUserInfo: Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO, "Email.register", logTagList(LogTag.CALL), mapOf(
                "context" to context,
                "user_info" to userInfo,
                "terms_of_service_list" to ArrayList<Int>(list.size).also {
                    list.forEach { data -> it.add(data.sequence) }
                }
            )
        )

        // Registration events use type "register", which separates them from sign-in captcha
        // events that share the same event names.
        if (checkCaptcha(userInfo)) {
            logEvent(
                context = context,
                eventName = "captcha.submit",
                type = "register"
            )
        }

        // Unlike the login callbacks, this trace labels the returned map register_user_info.
        val callback = { result: Result, loginUserInfo: Map<String, String> ->
            logEvent(
                context = context,
                eventName = "Email.register",
                result = result,
                provider = EmailProvider()
            )
            if (checkCaptcha(userInfo)) {
                logEvent(
                    context = context,
                    eventName = "captcha.verify",
                    result = result,
                    type = "register"
                )
            }
            Logger.trace(
                LogLevel.INFO, "Email.register", logTagList(LogTag.CALLBACK), mapOf(
                    "result" to result.toJSONObject(),
                    "register_user_info" to JSONObject(loginUserInfo)
                )
            )

            ThreadHelper.runOnUiThread(ListenerRunnable(result, loginUserInfo, listener))
        }

        // RegisterTask receives the full terms list and userInfo and reports back through
        // callback.
        ThreadHelper.runOnDefaultThread(
            RegisterTask(context, email, password, list, userInfo, callback)
        )
    }

    @JvmStatic
    fun registerForGame(
        context: Context,
        email: String,
        password: String,
        list: List<TermsOfServiceData>,
        userInfo: Map<String, Any?>? = null,
        listener: (result: Result, registerUserInfo: Map<String, String>) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO, "Email.registerForGame", logTagList(LogTag.CALL), mapOf(
                "context" to context,
                "user_info" to userInfo,
                "terms_of_service_list" to ArrayList<Int>(list.size).also {
                    list.forEach { data -> it.add(data.sequence) }
                }
            )
        )

        if (checkCaptcha(userInfo)) {
            logEvent(
                context = context,
                eventName = "captcha.submit",
                type = "register"
            )
        }

        // The trace in this callback records only the result; the returned user info is passed to
        // the listener but not logged.
        val callback = { result: Result, registerUserInfo: Map<String, String> ->
            logEvent(
                context = context,
                eventName = "Email.registerForGame",
                result = result,
                provider = EmailProvider()
            )
            if (checkCaptcha(userInfo)) {
                logEvent(
                    context = context,
                    eventName = "captcha.verify",
                    result = result,
                    type = "register"
                )
            }
            Logger.trace(
                LogLevel.INFO, "Email.registerForGame", logTagList(LogTag.CALLBACK), mapOf(
                    "result" to result.toJSONObject()
                )
            )
            ThreadHelper.runOnUiThread(
                ListenerRunnable(result, registerUserInfo, listener)
            )
        }

        val authSignUrl = Constants.get("auth_sign_url", "https://s-api.gateway.example")
        val language = Localization.getLanguageString(context)
        // makeHeaders' map is copied into a mutable one so the caller's headers can be merged in
        // after it. Any header that userInfo repeats replaces the default value.
        val headers = MegaGateway.makeHeaders(context).toMutableMap()
        // The as? cast only checks that the value is a Map; element types are erased at runtime,
        // and a missing or non-map value merges nothing.
        val headerUserInfo = userInfo?.get("header") as? Map<String, String>
        headers.putAll(headerUserInfo ?: emptyMap())
        // Passing true makes makeBaseJsonBody read market_game_id, not client_id, for the
        // client_id field.
        val body = makeBaseJsonBody(true, email, password)
        // terms_agree is an array holding a single object built from the agreed terms for the
        // configured service_id.
        body.putIgnoreException(
            "terms_agree",
            JSONArray().put(makeGameTermsOfServiceList(list))
        )

        MegaGateway.generateGUID(
            context,
            authSignUrl,
            headers,
            body,
            language,
            GenerateResultForwarder(callback)
        )
    }

    @Deprecated(
        message = "Deprecated : User the api `changePassword()`",
    )
    /**
     * Sets a new password for the signed-in member on the gateway. Unlike changePassword,
     * logoutType is placed in the body without a null check.
     */
    @JvmStatic
    fun resetPassword(
        context: Context,
        password: String,
        logoutType: String?,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO, "Email.resetPassword", logTagList(LogTag.CALL), mapOf(
                "context" to context,
                "logout_type" to logoutType
            )
        )

        ThreadHelper.runOnDefaultThread {
            // A single token snapshot feeds both the header token and member_no, which falls back
            // to 0L when there is no user.
            val accessToken = Auth.getAccessToken()
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            val language = Localization.getLanguageString(context)
            val provider = accessToken?.token
            val headers = MegaGateway.makeHeaders(context, provider, language)
            val body = JSONObject()
            body.putIgnoreException("accountType", 1)
            body.putIgnoreException("logoutType", logoutType)
            body.putIgnoreException("member_no", accessToken?.user?.memberNumber ?: 0L)
            body.putIgnoreException("password", password)

            MegaGateway.resetPassword(
                gatewayUrl,
                headers,
                body,
                EmailResultCallback(context, "Email.resetPassword", listener)
            )
        }
    }

    @JvmStatic
    fun verify(
        context: Context,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO, "Email.verify", logTagList(LogTag.CALL), mapOf(
                "context" to context,
            )
        )

        ThreadHelper.runOnDefaultThread {
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            val provider = Auth.getAccessToken()?.token
            val headers = MegaGateway.makeHeaders(context, provider)
            val body = JSONObject()
            body.putIgnoreException("verify_type", "LINK")
            body.putIgnoreException("use_type", "EMAIL")

            MegaGateway.verificationSession(
                gatewayUrl,
                headers,
                body,
                SessionResultCallback(context, "Email.verify", listener)
            )
        }
    }

    @JvmStatic
    fun verifyAnother(
        context: Context,
        email: String,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO, "Email.verifyAnother", logTagList(LogTag.CALL), mapOf(
                "context" to context,
                "email" to email
            )
        )

        ThreadHelper.runOnDefaultThread {
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            val provider = Auth.getAccessToken()?.token
            val headers = MegaGateway.makeHeaders(context, provider)
            val body = JSONObject()
            body.putIgnoreException("verify_type", "LINK")
            body.putIgnoreException("use_type", "USER_ID_UPDATE")
            body.putIgnoreException("email", email)

            MegaGateway.verificationSession(
                gatewayUrl,
                headers,
                body,
                SessionResultCallback(context, "Email.verifyAnother", listener)
            )
        }
    }

    /**
     * Asks auth_sign_url to remove every session with type REMOTE_LOGOUT. This call has no
     * runOnDefaultThread wrapper, so the request is prepared on the caller's thread.
     */
    internal fun removeAllSession(
        context: Context,
        listener: (result: Result) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            "Email.removeAllSession",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context
            )
        )

        val authSignUrl = Constants.get("auth_sign_url", "https://s-api.gateway.example")
        val provider = Auth.getAccessToken()?.token
        val headers = MegaGateway.makeHeaders(context, provider)
        val body = JSONObject()
        body.putIgnoreException("session_type", "REMOTE_LOGOUT")

        MegaGateway.removeAllSession(
            authSignUrl,
            headers,
            body,
            EmailResultCallback(context, "Email.removeAllSession", listener)
        )
    }

    @JvmStatic
    fun changePassword(
        context: Context,
        currentPassword: String,
        changePassword: String,
        logoutType: String? = null,
        userInfo: Map<String, Any?>? = null,
        listener: (result: Result) -> Unit,
    ) {
        Logger.trace(
            LogLevel.INFO, "Email.changePassword", logTagList(LogTag.CALL), mapOf(
                "context" to context,
                "logout_type" to logoutType,
                "user_info" to userInfo
            )
        )

        // Only the submit event is recorded in this method; no verify event is logged here,
        // because the result goes to EmailResultCallback, which also receives userInfo.
        if (checkCaptcha(userInfo)) {
            logEvent(
                context = context,
                eventName = "captcha.submit",
                type = "changePassword"
            )
        }

        ThreadHelper.runOnDefaultThread {
            val authSignUrl = Constants.get("auth_sign_url", "https://s-api.gateway.example")
            val language = Localization.getLanguageString(context)
            val accessToken = Auth.getAccessToken()?.token
            val serviceId = Constants.get("service_id", "")
            val headers = mutableMapOf<String, String>()
            headers.putAll(MegaGateway.makeHeaders(context, accessToken, language))
            headers.putAll(mapOf(
                "Service-ID" to serviceId
            ))
            headers.putAll(userInfo?.get("header") as? Map<String, String> ?: emptyMap())
            val body = JSONObject()
            body.putIgnoreException("current_password", currentPassword)
            body.putIgnoreException("password", changePassword)
            if (logoutType != null) {
                body.putIgnoreException("logoutType", logoutType)
            }

            MegaGateway.changePassword(
                authSignUrl,
                headers,
                body,
                EmailResultCallback(context, "Email.changePassword", listener, userInfo)
            )
        }
    }

    /**
     * Collects the sequence numbers of terms that are agreed and belong to the configured
     * service_id. Example: with service_id "A", entries (seq 3, agreed, "A"), (seq 5, not agreed,
     * "A") and (seq 8, agreed, "B") give terms_nos [3]. An empty list gives an empty terms_nos
     * array and the other fields are still filled.
     */
    internal fun makeGameTermsOfServiceList(termsOfServiceList: List<TermsOfServiceData>): JSONObject {
        val serviceId = Constants.get("service_id", "")
        val nation = Constants.get("nation", "")
        val ip = Constants.get("ip", "")
        val termsList = JSONArray()
        for (data in termsOfServiceList) {
            // A term has to be both agreed and for this service to be counted; agreed terms for
            // other services are dropped.
            if (data.isAgreed && serviceId == data.serviceId) {
                termsList.put(data.sequence)
            }
        }

        return JSONObject().also {
            it.putIgnoreException("service_type", "stove.game_id")
            it.putIgnoreException("service_id", serviceId)
            it.putIgnoreException("viewarea_id", "STC_REMO")
            it.putIgnoreException("platform", "MOBILE")
            it.putIgnoreException("terms_nos", termsList)
            it.putIgnoreException("nation", nation)
            it.putIgnoreException("ip", ip)
        }
    }

    /**
     * Same structure as makeGameTermsOfServiceList, except the service id is picked from the
     * environment by getServiceId, not read from service_id.
     */
    internal fun makeStoveTermsOfServiceList(termsOfServiceList: List<TermsOfServiceData>): JSONObject {
        val nation = Constants.get("nation", "")
        val ip = Constants.get("ip", "")
        val termsList = JSONArray()
        for (data in termsOfServiceList) {
            // getServiceId is evaluated again for each entry and once more for the output, reading
            // the environment setting from Constants every time.
            if (data.isAgreed && getServiceId() == data.serviceId) {
                termsList.put(data.sequence)
            }
        }

        return JSONObject().also {
            it.putIgnoreException("service_type", "stove.game_id")
            it.putIgnoreException("service_id", getServiceId())
            it.putIgnoreException("viewarea_id", "STC_REMO")
            it.putIgnoreException("platform", "MOBILE")
            it.putIgnoreException("terms_nos", termsList)
            it.putIgnoreException("nation", nation)
            it.putIgnoreException("ip", ip)
        }
    }

    /**
     * As const val members of an object, these are inlined into Kotlin callers at compile time and
     * show up as static fields to Java callers.
     */
    const val Domain = "com.fenvozo.auth.email"
    const val DoLogin = 30101

    const val WrongPasswordServerError = 10101

    const val AlreadyRegisteredEmailServerError = 10124

    const val UnRegisteredEmailServerError = 10102

    const val AlreadyVerifiedEmailServerError = 10140

    const val InvalidPasswordRulesServerError = 10168

    const val DidNotChangeServerError = 10171

    const val UnRegisteredEmailServerError_AuthSign = 43000

    const val InvalidPasswordRulesServerError_AuthSign = 41004

    const val ValidateCaptchaTokenError = 49703

    // Service id used for the platform's own terms of service, per environment
    private fun getServiceId(): String {
        // A missing environment setting defaults to "live", and any unrecognised value, for
        // example "staging", gets the same id as live.
        val environment = Constants.get("environment", "live")
        return when (environment) {
            "dev" -> "Stove"
            "qa", "qa2" -> "274"
            "sandbox" -> "222"
            "live" -> "10"
            else -> "10"
        }
    }

    /**
     * Returns a new device-info object from CommonLog with the carrier and runningPlatformType
     * keys taken out.
     */
    internal fun getDeviceInfoWithoutCarrier(): JSONObject {
        val deviceInfo = CommonLog.makeDeviceInfo()
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")
        return deviceInfo
    }

    /**
     * Builds a game sign-in request on the calling thread: default headers merged with the
     * caller's userInfo "header" map, and a body from makeBaseJsonBody(true). The result reaches
     * listener through GenerateResultForwarder.
     */
    internal fun signInGame(
        context: Context,
        email: String,
        password: String,
        userInfo: Map<String, Any?>?,
        listener: (result: Result, loginUserInfo: Map<String, String>) -> Unit
    ) {
        val authSignUrl = Constants.get("auth_sign_url", "https://s-api.gateway.example")
        val language = Localization.getLanguageString(context)
        val headers = MegaGateway.makeHeaders(context).toMutableMap()
        val headerUserInfo = userInfo?.get("header") as? Map<String, String>
        headers.putAll(headerUserInfo ?: emptyMap())
        val body = makeBaseJsonBody(true, email, password)
        // regist_flag is copied only when userInfo has that key, and the value is cast to String
        // before it goes into the body.
        if (userInfo != null && userInfo.containsKey("regist_flag")) {
            body.putIgnoreException("regist_flag", userInfo["regist_flag"] as String)
        }

        MegaGateway.signInGame(
            context,
            authSignUrl,
            headers,
            body,
            language,
            GenerateResultForwarder(listener)
        )
    }

    /**
     * Builds the shared credential body. Example: with the flag true, client_id takes the
     * market_game_id setting; with false, it takes the client_id setting. Both cases also add
     * service_id, provider_cd "SM", trimmed device info, optional gds_info, and the email and
     * password nested under provider_data.
     */
    internal fun makeBaseJsonBody(
        isRegisterForGameJsonBody: Boolean,
        userId: String,
        password: String
    ): JSONObject {
        return JSONObject().also {
            val clientId = Constants.get(
                if (isRegisterForGameJsonBody) "market_game_id" else "client_id",
                ""
            )
            it.putIgnoreException("client_id", clientId)
            it.putIgnoreException("service_id", Constants.get("service_id", ""))
            it.putIgnoreException("provider_cd", "SM")
            // Device info is fetched and trimmed here in the same way as
            // getDeviceInfoWithoutCarrier.
            val deviceInfo = CommonLog.makeDeviceInfo()
            deviceInfo.remove("carrier")
            deviceInfo.remove("runningPlatformType")
            it.putIgnoreException("device_info", deviceInfo)
            try {
                // The "{}" default gives an empty gds_info object. If the configured gds text is
                // not valid JSON, the JSONObject constructor throws, the catch swallows it, and
                // the body is sent without gds_info.
                it.putIgnoreException("gds_info", JSONObject(Constants.get("gds", "{}")))
            } catch (e: JSONException) {
            }
            // The credentials are nested one level down under provider_data rather than placed at
            // the top level of the body.
            it.putIgnoreException("provider_data", JSONObject().also { pd ->
                pd.putIgnoreException("user_id", userId)
                pd.putIgnoreException("password", password)
            })
        }
    }

    /**
     * True only when userInfo holds a "header" map that has a "Captcha-Token" key, whatever its
     * value. A null userInfo, a missing header, or a header that is not a Map gives false.
     */
    internal fun checkCaptcha(map: Map<String, Any?>?): Boolean {
        val map = map ?: return false
        val headers = map["header"] as? Map<*, *> ?: return false
        return headers.containsKey("Captcha-Token")
    }

    /**
     * Builds the event parameters from whichever optional arguments are non-null and hands them to
     * Log.add. Example: the captcha submit call passes only type "login", giving parameters
     * {"type":"login"}. A sign-in callback adds result and join_method as well.
     */
    internal fun logEvent(
        context: Context,
        eventName: String,
        result: Result? = null,
        provider: EmailProvider? = null,
        type: String? = null,
    ) {
        val params = JSONObject().also {
            if (result != null) {
                it.putIgnoreException("result", result.toJSONObject())
            }

            if (type != null) {
                it.putIgnoreException("type", type)
            }
        }
        // join_method is present only when a provider is passed, which the sign-in and
        // registration callbacks do and the captcha events do not.
        if (provider != null) {
            params.putIgnoreException("join_method", provider.providerCode)
        }
        Log.add(
            context = context,
            event = LogEvent(eventName, parameters = params)
        )
    }
}
