package com.fenvozo.auth.ui.email

import android.content.Context
import android.net.Uri
import com.fenvozo.auth.Gateway
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.RestrictionCallback
import com.fenvozo.auth.ui.RestrictionResponseCallback
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * Each endpoint call here builds a Request and tags it with module "AuthUI" and version "2.8.2".
 * It hands the Request to Network.performRequest together with a callback chosen for that
 * endpoint. No state is kept between calls, so every request depends only on its arguments.
 */
object MegaGateway {
    internal const val TAG = "MegaGateway"

    /**
     * Posts requestBody to the mobile sign-in path. The JSON is serialized with toString and
     * encoded by toByteArray, which in Kotlin defaults to UTF-8. Headers are sent exactly as
     * passed in. The answer goes to a LoginCallback that holds the listener, context and language.
     */
    fun login(
        context: Context,
        serverUrl: String,
        requestBody: JSONObject,
        language: String,
        headers: Map<String, String>,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        // Request takes, in order, the URL, method, body bytes, content type and headers.
        // setModule and setVersion are chained on before the request is handed to Network.
        Network.performRequest(
            Request(
                "$serverUrl/sign/v2.0/mobile/signin",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            LoginCallback(listener, context, language)
        )
    }

    /**
     * Builds a new mutable map on every call. SDK-Version, Game-Version and platform-type are
     * always set. For example, makeHeaders(ctx, "abc", "ko") yields five entries, including
     * authorization "bearer abc". makeHeaders(ctx) yields only the three base entries.
     */
    internal fun makeHeaders(context: Context, token: String? = null, language: String? = null): Map<String, String> {
        // 헤더 생성
        val headers = mutableMapOf<String, String>()

        // 기본 정보
        headers["SDK-Version"] = "2.8.2"
        // The value comes from Utils.getAppVersion for the given context.
        headers["Game-Version"] = Utils.getAppVersion(context)
        headers["platform-type"] = "MOBILE"

        // 토큰이 있다면 .
        if (token != null && token.isNotEmpty()) {
            // An empty token is skipped, so the header never holds a bare "bearer " prefix with no
            // token after it.
            headers["authorization"] = "bearer $token"
        }

        // 언어 설정 추가
        if (language != null) {
            // Only null is checked here, so an empty language string still adds an empty
            // Accept-Language header.
            headers["Accept-Language"] = language
        }

        // The mutable map is returned under the read-only Map type, and each caller gets its own
        // instance.
        return headers
    }

    /**
     * Same request shape and LoginCallback as login, but it posts to the game sign-in path.
     */
    fun signInGame(
        context: Context,
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        language: String,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/sign/v2.0/game/signin",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            LoginCallback(listener, context, language)
        )
    }

    /**
     * Posts to the game user path. The answer is routed through LoginCallback in the same way as
     * the two sign-in calls.
     */
    fun generateGUID(
        context: Context,
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        language: String,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/sign/v2.0/game/user",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            LoginCallback(listener, context, language)
        )
    }

    /**
     * A PUT to the v2.0 password path. ResultResponseCallback passes only a Result to the
     * listener, so no context or language is needed.
     */
    fun changePassword(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/mmember/v2.0/password",
                HttpMethod.PUT,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            ResultResponseCallback(listener)
        )
    }

    /**
     * Same PUT shape as changePassword, but the path segment here is v2 rather than v2.0.
     */
    fun resetPassword(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/mmember/v2/password",
                HttpMethod.PUT,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            ResultResponseCallback(listener)
        )
    }

    /**
     * Posts to the v3 password reset path and reports a plain Result.
     */
    fun findPassword(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/mmember/v3/password/reset",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            ResultResponseCallback(listener)
        )
    }

    /**
     * Posts to the v1.0 sign-out path and reports a plain Result.
     */
    fun removeAllSession(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/sign/v1.0/user/signout",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            ResultResponseCallback(listener)
        )
    }

    /**
     * Posts to the check_password path and reports a plain Result.
     */
    fun checkPassword(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result) -> Unit
    ) {
        Network.performRequest(
            Request(
                "$serverUrl/mmember/v2/check_password",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            ResultResponseCallback(listener)
        )
    }

    /**
     * Builds the query string with Uri.Builder, which percent-encodes each value. It then sends a
     * GET with an empty body and wraps the callback in a RestrictionResponseCallback.
     */
    fun fetchRestriction(
        serverUrl: String,
        headers: Map<String, String>,
        banCd: String,
        appId: String,
        langCd: String,
        callback: RestrictionCallback
    ) {
        val url = Uri.parse("$serverUrl/mauth/v4/restrict")
            .buildUpon()
            .appendQueryParameter("ban_cd", banCd)
            .appendQueryParameter("app_id", appId)
            .appendQueryParameter("lang_cd", langCd)
            .build()
            .toString()

        Network.performRequest(
            Request(
                url,
                HttpMethod.GET,
                ByteArray(0),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            RestrictionResponseCallback(callback)
        )
    }

    /** 결과의 restrict 정보로 제재 내용을 조회한다. banCd가 없으면 restrict 정보를 그대로 전달한다. */
    internal fun fetchSanction(
        context: Context,
        serverUrl: String,
        language: String,
        result: Result,
        listener: (Map<String, String>) -> Unit
    ) {
        // If userInfo is missing, or has no "restrict" key, the text falls back to "{}". With
        // "{}", the getString below throws and the fallback branch runs.
        val restrict = result.userInfo?.get("restrict") ?: "{}"
        val json = JSONObject(restrict)
        try {
            // getString throws JSONException when banCd is absent, which jumps straight to the
            // catch branch before any request is made.
            val banCd = json.getString("banCd")
            // appId defaults to "" when service_id is not configured. The headers carry no token
            // and no Accept-Language; the language is sent as the lang_cd query value instead.
            val appId = Constants.get("service_id", "")
            val headers = makeHeaders(context)
            // The parsed restrict JSON and the listener are both handed to RestrictionCallback.
            fetchRestriction(serverUrl, headers, banCd, appId, language, RestrictionCallback(json, listener))
        } catch (e: JSONException) {
            // Without banCd, the restrict JSON is returned unchanged under the single key
            // "restrict". For example, "{}" produces mapOf("restrict" to "{}").
            listener(mapOf("restrict" to json.toString()))
        }
    }

    /**
     * Reads an answer of these paths: success with its value object, else the failed request's
     * result or the server error of makeFailResult (a malformed answer is error -1).
     */
    internal fun read(result: Result, response: Response?, listener: (Result, JSONObject) -> Unit) =
        Gateway.read(result, response) { answerResult, answer ->
            val (outcome, value) = try {
                // The branches are checked in order: success, then an empty answer, then a failure
                // built from the answer.
                when {
                    // If Gateway.value throws JSONException, the catch branch below handles it, so
                    // even a successful request can end as error -1.
                    answerResult.isSuccessful -> answerResult to (Gateway.value(answer))
                    // A failed request with an empty answer object keeps its own result, and no
                    // error code is parsed.
                    answer.length() == 0 -> answerResult to JSONObject()
                    else -> makeFailResult(answer) to JSONObject()
                }
            } catch (e: JSONException) {
                // Any JSONException becomes server error -1, with the exception text as its
                // message. For example, an answer lacking both "code" and "return_code" ends here.
                Result.makeServerErrorResult(-1, "$e") to JSONObject()
            }
            // The listener is called once per Gateway.read callback. On every non-success path it
            // receives an empty JSONObject as the value.
            listener(outcome, value)
        }

    /** 실패 응답을 코드별 부가 정보가 담긴 서버 에러 결과로 변환한다. */
    private fun makeFailResult(json: JSONObject): Result {
        // The code and the message are each looked up independently, preferring "code" or
        // "message" over the return_ forms. For example, {"return_code":100,"return_message":"x"}
        // gives code 100 and message "x". getInt throws if neither key exists.
        val responseCode = if (json.has("code")) json.getInt("code") else json.getInt("return_code")
        val responseMessage = if (json.has("message")) json.getString("message") else json.getString("return_message")
        // Each known code attaches its own extra map. Any other code gets only the code and
        // message.
        when (responseCode) {
            // For this code "value" must exist, because getJSONObject throws otherwise.
            Operation.InactiveCode_AuthSign -> {
                val value = json.getJSONObject("value")
                // When access_token is present, member_no is required too. Both are returned in
                // place of the login URL.
                if (value.has("access_token")) {
                    val memberNo = value.getString("member_no")
                    val accessToken = value.getString("access_token")
                    return Result.makeServerErrorResult(
                        responseCode,
                        responseMessage,
                        mapOf("member_no" to memberNo, "access_token" to accessToken)
                    )
                }
                // Without a token, the configured login web URL, or the built-in default, is
                // attached under "url".
                val loginUrl = Constants.get("stove_login_web_url", "https://member.example/auth/login")
                return Result.makeServerErrorResult(responseCode, responseMessage, mapOf("url" to loginUrl))
            }
            // Here "value" is optional. access_token defaults to "", but both date fields are
            // required. withdraw_dt is stored under the key "withdrawal_dt".
            Operation.WithdrawCode_AuthSign -> {
                if (json.has("value")) {
                    val value = json.getJSONObject("value")
                    val accessToken = value.optString("access_token", "")
                    val withdrawDt = value.getString("withdraw_dt")
                    val withdrawRequestDt = value.getString("withdraw_request_dt")
                    return Result.makeServerErrorResult(
                        responseCode,
                        responseMessage,
                        mapOf(
                            "access_token" to accessToken,
                            "withdrawal_dt" to withdrawDt,
                            "withdraw_request_dt" to withdrawRequestDt
                        )
                    )
                }
                // If there is no value object, the result carries no extras.
                return Result.makeServerErrorResult(responseCode, responseMessage)
            }
            // These four codes share the same extra: the login web URL under "url".
            Operation.BlockOverseasLoginCode_AuthSign, Operation.LoginRestrictionsCode_AuthSign, Operation.RepeatedPasswordErrorCode_AuthSign, Operation.DuplicateLoginCode_AuthSign -> {
                val loginUrl = Constants.get("stove_login_web_url", "https://member.example/auth/login")
                return Result.makeServerErrorResult(responseCode, responseMessage, mapOf("url" to loginUrl))
            }
            // The RESTRICT object is serialized under "restrict", the same key that fetchSanction
            // reads from result.userInfo.
            Operation.SanctionCode_AuthSign -> {
                val value = json.getJSONObject("value")
                return Result.makeServerErrorResult(
                    responseCode,
                    responseMessage,
                    mapOf("restrict" to value.getJSONObject("RESTRICT").toString())
                )
            }
            else -> return Result.makeServerErrorResult(responseCode, responseMessage)
        }
    }

    /** Mega API v3 이메일 상태 확인 */
    fun certifiedEmail(
        serverUrl: String,
        memberNumber: Long,
        headers: Map<String, String>,
        listener: (Result, Boolean, String) -> Unit
    ) {
        // The member number is placed in the path. The body and content type are left to Request's
        // default parameters, because only headers is passed by name.
        Network.performRequest(
            Request(
                "$serverUrl/mauth/v3/certified_email/member_no/$memberNumber",
                HttpMethod.GET,
                headers = headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            CertifiedEmailCallback(listener)
        )
    }

    /** Mega API v5 회원 요청 */
    fun member(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        // Posts requestBody to the v5 member path. The answer goes to MemberCallback, whose
        // listener receives a Result and a string map.
        Network.performRequest(
            Request(
                "$serverUrl/mauth/v5/member",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            MemberCallback(listener)
        )
    }

    /** Mega API 인증 세션 생성 */
    fun verificationSession(
        serverUrl: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result, String) -> Unit
    ) {
        // Posts to the email session path. VerificationSessionCallback's listener receives a
        // Result and a String.
        Network.performRequest(
            Request(
                "$serverUrl/auth-secure/v1.0/email/session",
                HttpMethod.POST,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            VerificationSessionCallback(listener)
        )
    }

    /** Mega API 이메일 인증 상태 확인 */
    fun verificationStatus(
        serverUrl: String,
        session: String,
        headers: Map<String, String>,
        requestBody: JSONObject,
        listener: (Result, String) -> Unit
    ) {
        // The session value goes into the query through Uri.Builder, so reserved characters in it
        // are percent-encoded.
        val url = Uri.parse("$serverUrl/auth-secure/v1.0/email/session/status")
            .buildUpon()
            .appendQueryParameter("session", session)
            .build()
            .toString()

        // The serialized requestBody is sent with this GET, while the session travels in the query
        // string.
        Network.performRequest(
            Request(
                url,
                HttpMethod.GET,
                requestBody.toString().toByteArray(),
                "application/json",
                headers
            )
                .setModule("AuthUI")
                .setVersion("2.8.2"),
            VerificationStatusCallback(listener)
        )
    }
}
