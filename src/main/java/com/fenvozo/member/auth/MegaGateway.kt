/*
 * Talks to the member auth server for sign-in, token refresh and white-list checks, and shapes the
 * replies for the rest of the module. authSignIn and authRefresh post JSON bodies and give
 * LoginCallback three function references: convert for success bodies, makeFailResult for error
 * bodies and fetchSanction for sanction lookups. makeFailResult stores a sanction's RESTRICT
 * object as a string under "restrict" in the result's data. fetchSanction parses that same string
 * back to get the ban code. The object holds no state between calls, and any missing required JSON
 * key throws JSONException.
 */
package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.auth.LoginCallback
import com.fenvozo.auth.SanctionCallback
import com.fenvozo.auth.WhiteUserCallback
import com.fenvozo.auth.operation.Operation
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.base.json.putIgnoreException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object MegaGateway {

    internal fun fetchSanction(context: Context, serverUrl: String, language: String, result: Result, listener: (JSONObject?) -> Unit) {
        // When the result carries no "restrict" entry, the fallback "{}" parses to an empty
        // object. getString("banCd") then throws, and the catch reports null to the listener.
        val restrictJsonObject = JSONObject(result.userInfo?.get("restrict") ?: "{}")
        try {
            val banCd = restrictJsonObject.getString("banCd")
            val serviceId = Constants.get("service_id", "")
            val headers = Gateway.makeHeaders(context)
            // SanctionCallback receives the whole parsed restrict object along with the listener,
            // so the data beyond banCd stays available when the restrict call answers.
            Gateway.restrict(serverUrl, headers, banCd, serviceId, language, SanctionCallback(restrictJsonObject, listener))
        } catch (exception: JSONException) {
            listener(null)
        }
    }

    // Builds the error result, attaching the extra data each server error code needs.
    internal fun makeFailResult(jsonObject: JSONObject): Result {
        // The newer "code"/"message" keys win when present, otherwise
        // "return_code"/"return_message" are read. If neither key exists, getInt throws
        // JSONException out of this method.
        val responseCode = if (jsonObject.has("code")) jsonObject.getInt("code") else jsonObject.getInt("return_code")
        val responseMessage = if (jsonObject.has("message")) jsonObject.getString("message") else jsonObject.getString("return_message")

        return when (responseCode) {
            Operation.InactiveCode_AuthSign -> {
                val valueJsonObject = jsonObject.getJSONObject("value")
                // Only when the server sends an access token are member_no and access_token
                // attached. Otherwise the result carries just a login page URL from Constants,
                // which falls back to the literal default.
                if (valueJsonObject.has("access_token")) {
                    val memberNo = valueJsonObject.getString("member_no")
                    val accessToken = valueJsonObject.getString("access_token")
                    Result.makeServerErrorResult(responseCode, responseMessage, mapOf("member_no" to memberNo, "access_token" to accessToken))
                } else {
                    val url = Constants.get("stove_login_web_url", "https://m-member.example/auth/login")
                    Result.makeServerErrorResult(responseCode, responseMessage, mapOf("url" to url))
                }
            }
            Operation.WithdrawCode_AuthSign -> {
                // The "value" object is optional here. Inside it, access_token defaults to an
                // empty string, while withdraw_dt and withdraw_request_dt are required. Note the
                // output key is "withdrawal_dt", not the input's "withdraw_dt".
                if (jsonObject.has("value")) {
                    val valueJsonObject = jsonObject.getJSONObject("value")
                    val accessToken = valueJsonObject.optString("access_token", "")
                    val withdrawDt = valueJsonObject.getString("withdraw_dt")
                    val withdrawRequestDt = valueJsonObject.getString("withdraw_request_dt")
                    Result.makeServerErrorResult(responseCode, responseMessage,
                            mapOf("access_token" to accessToken, "withdrawal_dt" to withdrawDt, "withdraw_request_dt" to withdrawRequestDt))
                } else {
                    Result.makeServerErrorResult(responseCode, responseMessage)
                }
            }
            // These four codes share one payload, just the login page URL, resolved the same way
            // as the inactive case.
            Operation.BlockOverseasLoginCode_AuthSign, Operation.LoginRestrictionsCode_AuthSign, Operation.RepeatedPasswordErrorCode_AuthSign, Operation.DuplicateLoginCode_AuthSign -> {
                val url = Constants.get("stove_login_web_url", "https://m-member.example/auth/login")
                Result.makeServerErrorResult(responseCode, responseMessage, mapOf("url" to url))
            }
            Operation.SanctionCode_AuthSign -> {
                val valueJsonObject = jsonObject.getJSONObject("value")
                // The object is stored as a JSON string because the result data is a string map.
                // fetchSanction later re-parses it from userInfo under the same "restrict" key.
                Result.makeServerErrorResult(responseCode, responseMessage,
                        mapOf("restrict" to valueJsonObject.getJSONObject("RESTRICT").toString()))
            }
            else -> Result.makeServerErrorResult(responseCode, responseMessage)
        }
    }

    fun authRefresh(
            context: Context,
            serverUrl: String,
            requestBody: JSONObject,
            language: String,
            listener: (Result, JSONObject) -> Unit) {
        // Uses the same headers, module and version tags, and LoginCallback wiring as authSignIn.
        // Only the endpoint path and the absence of captcha handling differ.
        val url = "$serverUrl/sign/v2.0/mobile/refresh"
        val headers = Gateway.makeHeaders(context)
        val request = Request(url = url, method = HttpMethod.POST, body = requestBody.toString().toByteArray(), contentType = "application/json", headers = headers)
                .setModule("MemberAuth")
                .setVersion("2.8.2")

        Network.performRequest(request = request, listener = LoginCallback(context, language, listener, ::convert, ::makeFailResult, ::fetchSanction))
    }

    fun authSignIn(
            context: Context,
            serverUrl: String,
            requestBody: JSONObject,
            language: String,
            headers: Map<String, String>,
            listener: (Result, JSONObject) -> Unit) {
        val url = "$serverUrl/sign/v2.0/mobile/signin"
        // Moves a captcha token out of the body and into a request header. For example, a body
        // {"Captcha-Token":"abc", ...} is sent without that key and with header Captcha-Token:
        // abc. The caller's requestBody is changed in place. A missing or empty value leaves the
        // body alone and adds no header.
        var captcha = requestBody.optString("Captcha-Token")
        if (captcha.isNotEmpty()) {
            requestBody.remove("Captcha-Token")
        } else {
            captcha = null
        }

        // Copying into a new mutable map leaves the caller's headers map unchanged when the
        // captcha header is added.
        val headersWithRecallToken = headers.toMutableMap()
        if (captcha != null && captcha.isNotEmpty()) {
            headersWithRecallToken["Captcha-Token"] = captcha
        }

        val request = Request(url = url, method = HttpMethod.POST, body = requestBody.toString().toByteArray(), contentType = "application/json", headers = headersWithRecallToken)
                .setModule("MemberAuth")
                .setVersion("2.8.2")

        Network.performRequest(request = request, listener = LoginCallback(context, language, listener, ::convert, ::makeFailResult, ::fetchSanction))
    }

    internal fun convert(jsonObject: JSONObject): JSONObject {
        // Only the key names are traced, never the values, so tokens stay out of the log.
        Logger.trace(name = "MemberMegaGateway.convert", data = mapOf("json_object_keys" to jsonObject.keys().asSequence().toList().toString()))

        val convertedJsonObject = JSONObject()
        convertedJsonObject.put("token", jsonObject.getString("access_token"))
        convertedJsonObject.put("expires_in", jsonObject.getString("expires_in"))
        convertedJsonObject.put("refresh_token", jsonObject.getString("refresh_token"))

        // recall_token is optional, and an empty or missing value is simply left out of the
        // converted object.
        val recallToken: String = jsonObject.optString("recall_token")
        if (recallToken.isNotEmpty()) {
            convertedJsonObject.putIgnoreException(key = "recall_token", value = recallToken)
        }

        val memberJsonObject = jsonObject.getJSONObject("member")
        val userJsonObject = jsonObject.getJSONObject("user")
        val accountType: Int = memberJsonObject.getInt("account_type")

        val userConvertedJsonObject = JSONObject()
        // user_id is read twice, as a long for memberNumber and as a string for userId, so it must
        // parse as a number or getLong throws.
        userConvertedJsonObject.put("memberNumber", userJsonObject.getLong("user_id"))
        userConvertedJsonObject.put("userId", userJsonObject.getString("user_id"))
        userConvertedJsonObject.put("verifiedIdentity", memberJsonObject.getString("person_verify_yn") == "Y")
        userConvertedJsonObject.put("nationality", memberJsonObject.getString("country_cd"))
        // Age counts as verified for account type 0, for a login country of "KR", or whenever an
        // "age" key exists. For example, type 2 with country "US" and no age gives false.
        userConvertedJsonObject.put("verifiedAge",
                accountType == 0 || memberJsonObject.optString("login_country_cd") == "KR" || memberJsonObject.has("age"))

        val providerUsersJsonArray = JSONArray()
        // Account type 0 yields an empty providerUsers array. Any other type yields exactly one
        // entry, and provider_user_id is then required.
        if (accountType != 0) {
            val userId = memberJsonObject.getString("provider_user_id")

            val providerUserConvertedJsonObject = JSONObject()
            providerUserConvertedJsonObject.put("type", accountType)
            providerUserConvertedJsonObject.put("userId", userId)
            // Email fields are copied only for account type 1 when an email exists, and
            // email_verify_yn must then be present. The entry's keys match those ProviderUser.from
            // reads.
            if (accountType == 1 && memberJsonObject.has("email")) {
                providerUserConvertedJsonObject.put("email", memberJsonObject.getString("email"))
                providerUserConvertedJsonObject.put("verifiedEmail", memberJsonObject.getString("email_verify_yn") == "Y")
            }

            providerUsersJsonArray.put(providerUserConvertedJsonObject)
        }
        userConvertedJsonObject.put("providerUsers", providerUsersJsonArray)

        convertedJsonObject.put("user", userConvertedJsonObject)

        return convertedJsonObject
    }

    fun fetchWhiteListUser(serverUrl: String, serviceId: String, deviceId: String, headers: Map<String, String>, listener: (Boolean) -> Unit) {
        // serviceId and deviceId are placed into the query string exactly as given.
        // WhiteUserCallback reduces the reply to a single Boolean for the listener.
        val url = "$serverUrl/maintenance/v2.0/whiteuser/check?category=GAME&service_id1=$serviceId&device_id=$deviceId"

        val request = Request(url = url, method = HttpMethod.GET, contentType = "application/json", headers = headers)
                .setModule("MemberAuth")
                .setVersion("2.8.2")

        Network.performRequest(request = request, listener = WhiteUserCallback(listener = listener))
    }
}
