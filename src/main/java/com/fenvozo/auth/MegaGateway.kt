/*
 * Wraps the authentication server's endpoints. Each network method builds a Request against
 * serverUrl (JSON body, module "Auth") and passes it to Network.performRequest together with a
 * callback object that owns the listener, so results arrive asynchronously through that callback
 * and not as return values. convert reshapes a sign-in response into a token-plus-user JSON shape,
 * and makeFailResult turns an error body into a Result with extra per-code fields. Several methods
 * move a "Captcha-Token" entry out of the caller's request body and into a header, so the
 * JSONObject passed in is changed in place.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.operation.Operation
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object MegaGateway {

    // Looks up the sanction details for a restricted account; the listener gets null when no ban code is present.
    internal fun fetchSanction(context: Context, serverUrl: String, language: String, result: Result, listener: (JSONObject?) -> Unit) {
        // When userInfo is null or has no "restrict" entry, "{}" is parsed instead, so the banCd
        // lookup below throws and the listener receives null.
        val restrictObject = JSONObject(result.userInfo?.get("restrict") ?: "{}")
        try {
            // getString throws JSONException when banCd is absent, which is the case routed to
            // listener(null).
            val banCode = restrictObject.getString("banCd")
            val serviceId = Constants.get("service_id", "")
            // restrictObject and the listener go to SanctionCallback, so after a ban code is
            // found, the outcome is delivered from that callback and not from this method.
            Gateway.restrict(serverUrl, Gateway.makeHeaders(context), banCode, serviceId, language,
                SanctionCallback(restrictObject, listener))
        } catch (e: JSONException) {
            listener(null)
        }
    }

    // Builds a server error result, attaching the extra values the caller needs for each known error code.
    internal fun makeFailResult(jsonObject: JSONObject): Result {
        // Both lookups throw JSONException when "message" or "code" is missing, and nothing here
        // catches it, so the exception reaches the caller.
        val responseMessage = jsonObject.getString("message")
        val code = jsonObject.getInt("code")

        return when (code) {
            Operation.InactiveCode_AuthSign -> {
                val valueObject = jsonObject.getJSONObject("value")
                // An inactive account with a token in "value" returns member_no and access_token;
                // without a token, the caller gets the login web URL instead, and the built-in
                // default is used when Constants has no entry.
                if (valueObject.has("access_token")) {
                    val memberNo = valueObject.getString("member_no")
                    val accessToken = valueObject.getString("access_token")
                    Result.makeServerErrorResult(code, responseMessage,
                        mapOf("member_no" to memberNo, "access_token" to accessToken))
                } else {
                    val loginUrl = Constants.get("stove_login_web_url", "https://login.example/auth/login")
                    Result.makeServerErrorResult(code, responseMessage, mapOf("url" to loginUrl))
                }
            }
            Operation.WithdrawCode_AuthSign -> {
                if (jsonObject.has("value")) {
                    val valueObject = jsonObject.getJSONObject("value")
                    // access_token falls back to an empty string, but both dates are required and
                    // throw when absent; withdraw_dt is passed on under the key "withdrawal_dt".
                    val accessToken = valueObject.optString("access_token", "")
                    val withdrawDate = valueObject.getString("withdraw_dt")
                    val withdrawRequestDate = valueObject.getString("withdraw_request_dt")
                    Result.makeServerErrorResult(code, responseMessage,
                        mapOf("access_token" to accessToken, "withdrawal_dt" to withdrawDate,
                            "withdraw_request_dt" to withdrawRequestDate))
                } else {
                    Result.makeServerErrorResult(code, responseMessage)
                }
            }
            // These four codes all carry only the login web URL, resolved the same way as in the
            // inactive-account case.
            Operation.BlockOverseasLoginCode_AuthSign, Operation.LoginRestrictionsCode_AuthSign, Operation.RepeatedPasswordErrorCode_AuthSign, Operation.DuplicateLoginCode_AuthSign -> {
                val loginUrl = Constants.get("stove_login_web_url", "https://login.example/auth/login")
                Result.makeServerErrorResult(code, responseMessage, mapOf("url" to loginUrl))
            }
            Operation.AlreadySubUsedCode -> {
                // The "value" object is required here (getJSONObject throws without it), while
                // provider_cd defaults to an empty string.
                val providerCode = jsonObject.getJSONObject("value").optString("provider_cd", "")
                Result.makeServerErrorResult(code, responseMessage, mapOf("provider_cd" to providerCode))
            }
            Operation.SanctionCode_AuthSign -> {
                val valueObject = jsonObject.getJSONObject("value")
                // The nested RESTRICT object is stored as a JSON string under "restrict", the same
                // key fetchSanction reads back from userInfo.
                Result.makeServerErrorResult(code, responseMessage,
                    mapOf("restrict" to valueObject.getJSONObject("RESTRICT").toString()))
            }
            else -> Result.makeServerErrorResult(code, responseMessage)
        }
    }

    /**
     * Copies the token fields as-is and builds a "user" object from the response's user, member
     * and device_policy sections. access_token, expires_in, refresh_token, user and member are
     * required, and a missing one throws JSONException.
     */
    internal fun convert(jsonObject: JSONObject): JSONObject {

        Logger.trace(name = "MegaGateway.convert", data = mapOf("json_object" to jsonObject))

        return JSONObject().apply {
            put("token", jsonObject.getString("access_token"))
            put("expires_in", jsonObject.getString("expires_in"))
            put("refresh_token", jsonObject.getString("refresh_token"))

            // optString yields an empty string when the key is absent, so recall_token is copied
            // only when the server sent a non-empty value.
            val recallToken = jsonObject.optString("recall_token")
            if (recallToken.isNotEmpty()) {
                putIgnoreException("recall_token", recallToken)
            }

            val userObject = jsonObject.getJSONObject("user")
            val memberObject = jsonObject.getJSONObject("member")

            val policyObject = jsonObject.optJSONObject("device_policy")

            // A missing account_type reads as 0, which by itself makes verifiedAge true below.
            val accountType = memberObject.optInt("account_type")

            put("user", JSONObject().apply {
                put("userId", userObject.getString("user_id"))
                // memberNumber is filled from user_id as well, so it always equals userId.
                put("memberNumber", userObject.getString("user_id"))
                put("verifiedIdentity", memberObject.getString("person_verify_yn") == "Y")
                put("nationality", memberObject.getString("country_cd"))

                var verifiedDevice = false

                // Without a device_policy the device counts as verified and no registration policy
                // applies. With one, the device counts as verified only when device_regist_yn is
                // "N"; for example, {"device_regist_yn":"Y"} gives deviceRegistrationPolicy true
                // and verifiedDevice false.
                if (policyObject == null) {
                    put("deviceRegistrationPolicy", false)
                    verifiedDevice = true
                } else {
                    put("deviceRegistrationPolicy", true)

                    verifiedDevice = policyObject.getString("device_regist_yn") == "N"
                }

                put("verifiedDevice", verifiedDevice)

                // Any one condition is enough. For example, account_type 2 with login_country_cd
                // "US" and no "age" key gives false, while the same member with login_country_cd
                // "KR" gives true.
                put("verifiedAge", (accountType == 0 || memberObject.optString("login_country_cd") == "KR"|| memberObject.has("age")))

                val providersJsonArray = userObject.optJSONArray("providers")
                val providerUsersJsonArray = JSONArray()

                if (providersJsonArray != null) {
                    for (i in 0 until providersJsonArray.length()) {
                        // Array entries that are not JSON objects give null from optJSONObject and
                        // are skipped.
                        providersJsonArray.optJSONObject(i)?.let {
                            val providerCode = it.optString("provider_cd")
                            val providerUserId = it.optString("provider_user_id")
                            val providerAccountType = it.optInt("account_type")
                            val providerType = it.optString("provider_type")

                            val providerUserJsonObject = JSONObject().apply {
                                put("code", providerCode)
                                put("type", providerAccountType)
                                put("userId", providerUserId)
                                put("isMain", (providerType == "MAIN"))
                                // isLogin marks providers whose account type matches the member's
                                // account_type. If the member has type 1 and the providers have
                                // types 1 and 3, only the first is true.
                                put("isLogin", (accountType == providerAccountType))

                                // Email fields are added only for the MAIN provider of account
                                // type 1, and email_verify_yn must then be present or getString
                                // throws.
                                if(providerType == "MAIN" && providerAccountType == 1) {
                                    put("email", memberObject.optString("email") )
                                    put("verifiedEmail", memberObject.getString("email_verify_yn") == "Y")
                                }
                            }

                            providerUsersJsonArray.put(providerUserJsonObject)

                        }
                    }
                }

                // providerUsers is always written, as an empty array when the response has no
                // providers.
                put("providerUsers", providerUsersJsonArray)

            })
        }
    }

    /**
     * Sends a GET with an empty body and the query parameters inserted directly into the URL;
     * WhiteUserCallback reduces the response to a Boolean for the listener.
     */
    fun fetchWhiteListUser(serverUrl: String, serviceId: String, deviceId: String, headers: Map<String, String>, listener: (Boolean) -> Unit) {

        val finalUrl = "$serverUrl/maintenance/v2.0/whiteuser/check?category=GAME&service_id1=$serviceId&device_id=$deviceId"

        val request = Request(finalUrl, HttpMethod.GET, byteArrayOf(), "application/json", headers)
            .setModule("Auth").setVersion("2.8.2")

        Network.performRequest(request, WhiteUserCallback(listener))

    }

    fun gameMember(serverUrl: String, headers: Map<String, String>, requestBody: JSONObject, listener: (Result) -> Unit) {

        val finalUrl = "$serverUrl/mauth/v5/member"

        // An absent or empty Captcha-Token is treated the same as no token.
        val token = requestBody.optString("Captcha-Token").let { if(it.isEmpty()) {null} else {it} }

        if(token != null) {
            // The token is removed from the caller's body object so that it is sent only as a
            // header.
            requestBody.remove("Captcha-Token")
        }

        // The headers are copied so the caller's map is not modified when the token is added.
        val changedHeaders = headers.toMutableMap()
        if(token != null){
            changedHeaders.put("Captcha-Token", token)
        }

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", changedHeaders).setModule("Auth").setVersion("2.8.2")

        Network.performRequest(request, GameMemberCallback(listener))
    }

     fun linkGameChannel(context: Context, serverUrl: String, headers: Map<String, String>, requestBody: JSONObject, language: String, listener: (Result, JSONObject) -> Unit) {
        val finalUrl = "$serverUrl/sign/v1.0/game/link_channel"

        // The refresh token of the currently held access token is added to the body before the
        // channel link request is sent.
        val token = Auth.getAccessToken()
        requestBody.putIgnoreException("refresh_token", token?.refreshToken)

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", headers).setModule("Auth").setVersion("2.8.2")

        Network.performRequest(request, LoginCallback(context, language, listener))
    }

    fun unlinkGameChannel(context: Context, serverUrl: String, headers: Map<String, String>, requestBody: JSONObject, language: String, listener: (Result, JSONObject) -> Unit) {
        val finalUrl = "$serverUrl/sign/v1.0/game/del_channel"

        // Adds the refresh token the same way linkGameChannel does; only the endpoint differs.
        val token = Auth.getAccessToken()
        requestBody.putIgnoreException("refresh_token", token?.refreshToken)

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", headers).setModule("Auth").setVersion("2.8.2")
        Network.performRequest(request, LoginCallback(context, language, listener))
    }

    fun linkGameMember(context: Context, serverUrl: String, headers: Map<String, String>, requestBody: JSONObject, language: String, listener: (Result, JSONObject) -> Unit) {
        // Unlike the channel link and unlink calls, no refresh token is added to the body.
        val finalUrl = "$serverUrl/sign/v1.0/game/link_member"

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", headers).setModule("Auth").setVersion("2.8.2")

        Network.performRequest(request, LoginCallback(context, language, listener))
    }

    fun refreshLogin(context: Context, serverUrl: String, requestBody: JSONObject, language: String, listener: (Result, JSONObject) -> Unit) {

        // Headers come from Gateway.makeHeaders, not from the caller, and the response is handled
        // by the same LoginCallback as sign-in.
        val finalUrl = "$serverUrl/sign/v2.0/game/refresh"

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", Gateway.makeHeaders(context)).setModule("Auth").setVersion("2.8.2")

        // v2
        Network.performRequest(request, LoginCallback(context, language, listener))
    }


    fun login(context: Context, serverUrl: String, requestBody: JSONObject, language: String, listener: (Result, JSONObject) -> Unit) {
        val finalUrl = "$serverUrl/sign/v2.0/game/signin"

        // Same Captcha-Token handling as gameMember, except that the base headers are built here
        // from the context.
        val token = requestBody.optString("Captcha-Token").let { if(it.isEmpty()) {null} else {it} }

        if(token != null) {
            requestBody.remove("Captcha-Token")
        }

        val changedHeaders = Gateway.makeHeaders(context).toMutableMap()
        if(token != null){
            changedHeaders.put("Captcha-Token", token)
        }

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", changedHeaders).setModule("Auth").setVersion("2.8.2")

        Network.performRequest(request, LoginCallback(context, language, listener))
    }

    fun registerGUID(context: Context, serverUrl: String, requestBody: JSONObject, language: String, listener: (Result, JSONObject) -> Unit) {
        val finalUrl = "$serverUrl/sign/v2.0/game/user"
        val headers = Gateway.makeHeaders(context).toMutableMap()
        // The Captcha-Token is moved from the body to the headers in one step, with the same
        // empty-means-absent rule as login.
        val token = requestBody.optString("Captcha-Token").let { if(it.isEmpty()) {null} else {it} }
        if(token != null) {
            requestBody.remove("Captcha-Token")
            headers.put("Captcha-Token", token)
        }

        val request = Request(finalUrl, HttpMethod.POST, requestBody.toString().toByteArray(Charsets.UTF_8),
            "application/json", headers).setModule("Auth").setVersion("2.8.2")

        Network.performRequest(request, LoginCallback(context, language, listener))
    }
}
