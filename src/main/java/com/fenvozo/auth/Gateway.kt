package com.fenvozo.auth

import android.content.Context
import android.net.Uri
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.extension.merge
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The platform's member and app gateway as both auth versions call it: headers, the platform
 * config, restriction messages, the launcher app's temp code and auth code, member registration
 * and account links (the mauth API, whose token answer carries an account_info object).
 */
internal object Gateway {
    private const val SdkVersion = "2.8.2"

    /** The headers every call sends; a token adds authorization, a language Accept-Language. */
    fun makeHeaders(context: Context, token: String? = null, language: String? = null): Map<String, String> {
        val headers = mutableMapOf(
            "SDK-Version" to SdkVersion,
            "Game-Version" to Utils.getAppVersion(context),
            "platform-type" to "MOBILE",
        )
        if (!token.isNullOrEmpty()) headers["authorization"] = "bearer $token"
        if (language != null) headers["Accept-Language"] = language
        return headers
    }

    fun send(url: String, method: HttpMethod, headers: Map<String, String>, body: JSONObject?, listener: (Result, Response?) -> Unit) {
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: byteArrayOf()
        val request = Request(url, method, bytes, "application/json", headers).setModule(Auth.ModuleName).setVersion(SdkVersion)
        Network.performRequest(request, listener)
    }

    /** Moves a Captcha-Token from the body into the headers, as the sign-in server wants it. */
    private fun captchaHeaders(headers: Map<String, String>, body: JSONObject): Map<String, String> {
        val token = body.optString("Captcha-Token")
        if (token.isEmpty()) return headers
        body.remove("Captcha-Token")
        return headers + ("Captcha-Token" to token)
    }

    /**
     * Reads the platform's answer {code|return_code, message|return_message, value|return_value}:
     * success with the whole answer on code 0, a server error with its code and message (and the
     * answer) otherwise, and a failed request's own result with an empty answer.
     */
    fun read(result: Result, response: Response?, listener: (Result, JSONObject) -> Unit) {
        if (!result.isSuccessful || response == null) return listener(result, JSONObject())
        val (answerResult, answer) = try {
            val answer = JSONObject(String(response.body, Charsets.UTF_8))
            val code = if (answer.has("code")) answer.getInt("code") else answer.getInt("return_code")
            val message = if (answer.has("message")) answer.optString("message") else answer.optString("return_message")
            (if (code == 0) Result.successResult else Result.makeServerErrorResult(code, message)) to answer
        } catch (e: JSONException) {
            Result.makeServerErrorResult(-1, "$e") to JSONObject()
        }
        listener(answerResult, answer)
    }

    /** The answer's value object (value or return_value). */
    fun value(answer: JSONObject): JSONObject = answer.optJSONObject("value") ?: answer.getJSONObject("return_value")

    /**
     * Fetches the platform config of this game (client and service ids, update, maintenance and
     * game config, heartbeat, ...) from mega_gateway_url and merges it into Constants.
     */
    fun fetchConfig(context: Context, version: String?, listener: (Result) -> Unit) {
        val url = Uri.parse(Constants.get(Auth.ServerUrlKey, Auth.DefaultServerUrl) + "/sdk/v2.0/config").buildUpon()
            .appendQueryParameter("app_id", context.packageName)
            .appendQueryParameter("game_version", version ?: Utils.getAppVersion(context))
            .appendQueryParameter("environment", Constants.get("environment", "live"))
            .build().toString()
        send(url, HttpMethod.GET, makeHeaders(context), null) { result, response ->
            read(result, response) { answerResult, answer ->
                if (answerResult.isSuccessful) {
                    synchronized(Constants.constants) { Constants.constants.merge(value(answer)) }
                }
                listener(answerResult)
            }
        }
    }

    fun restrict(url: String, headers: Map<String, String>, banCd: String, serviceId: String, language: String, listener: (Result, Response?) -> Unit) {
        val restrictUrl = Uri.parse("$url/mauth/v4/restrict").buildUpon()
            .appendQueryParameter("ban_cd", banCd)
            .appendQueryParameter("app_id", serviceId)
            .appendQueryParameter("lang_cd", language)
            .build().toString()
        send(restrictUrl, HttpMethod.GET, headers, null, listener)
    }

    fun tempCode(url: String, headers: Map<String, String>, body: JSONObject, listener: (Result, Response?) -> Unit) =
        send("$url/mauth/v4/app/temp_code", HttpMethod.POST, headers, body, listener)

    fun validAuthCode(url: String, headers: Map<String, String>, body: JSONObject, listener: (Result, Response?) -> Unit) =
        send("$url/mauth/v4/app/auth_code", HttpMethod.POST, headers, body, listener)

    /** Registers a member (POST /mauth/v5/member). */
    fun member(url: String, headers: Map<String, String>, body: JSONObject, listener: (Result, Response?) -> Unit) =
        send("$url/mauth/v5/member", HttpMethod.POST, captchaHeaders(headers, body), body, listener)

    /** Links a provider account to the member (version "v4" for a game's first play, else "v5"). */
    fun link(url: String, version: String, headers: Map<String, String>, body: JSONObject, params: Map<String, String>, listener: (Result, Response?) -> Unit) {
        val linkHeaders = params["Captcha-Token"]?.let { headers + ("Captcha-Token" to it) } ?: headers
        send("$url/mauth/$version/link", HttpMethod.POST, linkHeaders, body, listener)
    }

    /** Reshapes an mauth token answer (tokens plus account_info) into the access token's JSON. */
    fun convert(jsonObject: JSONObject): JSONObject {
        val account = jsonObject.getJSONObject("account_info")
        val accountType = account.getInt("account_type")
        val providerUsers = JSONArray()
        if (accountType != 0) {
            providerUsers.put(JSONObject().apply {
                put("type", accountType)
                put("userId", account.getString("provider_user_id"))
                if (account.has("email")) {
                    put("email", account.getString("email"))
                    put("verifiedEmail", account.optString("email_verify_yn") == "Y")
                }
            })
        }
        return JSONObject().apply {
            put("token", jsonObject.getString("access_token"))
            put("refresh_token", jsonObject.getString("refresh_token"))
            put("expires_in", jsonObject.getLong("expires_in"))
            put("user", JSONObject().apply {
                put("memberNumber", account.getLong("member_no"))
                put("userId", account.getString("member_no"))
                put("nationality", account.getString("country_cd"))
                put("verifiedIdentity", account.optString("person_verify_yn") == "Y")
                put("verifiedAge", accountType == 0 || account.has("age"))
                putIgnoreException("providerUsers", providerUsers)
            })
        }
    }
}
