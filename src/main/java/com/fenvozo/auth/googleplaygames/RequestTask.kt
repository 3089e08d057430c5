/*
 * Sends the GPG provider's sign-in, link-list, link and restriction-detail HTTP requests, and
 * turns server replies into Result values. Each request takes its base URL and ids from Constants,
 * gets its headers from buildHeaders and goes through Network.performRequest. Replies are handled
 * inline or by handler classes. makeFailResult's sanction branch stores a "restrict" JSON string
 * under the same key that fetchSanction later reads from a result's userInfo. No state is kept
 * between calls.
 */
package com.fenvozo.auth.googleplaygames

import android.content.Context
import android.net.Uri
import com.fenvozo.auth.Auth
import com.fenvozo.auth.operation.Operation
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import com.fenvozo.log.CommonLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RequestTask {

    companion object {
        /**
         * A LinkedHashMap keeps the headers in insertion order. The authorization header is added
         * only for a non-empty token, so a null or empty token sends the request without
         * authorization, as signIn, fetch and fetchSanction do by passing none.
         */
        private fun buildHeaders(context: Context, token: String? = null): LinkedHashMap<String, String> {
            val headers = LinkedHashMap<String, String>()
            headers["SDK-Version"] = "2.8.1"
            headers["Game-Version"] = Utils.getAppVersion(context)
            headers["platform-type"] = "MOBILE"

            val accessToken = token ?: ""
            if (accessToken.isNotEmpty()) {
                headers["authorization"] = "bearer $accessToken"
            }
            return headers
        }

        /**
         * Looks up restriction details for a result whose userInfo holds a "restrict" JSON string.
         * If userInfo or the key is absent, "{}" is parsed instead. It has no banCd, so the catch
         * branch hands the listener {"restrict": "{}"} at once, without any request.
         */
        internal fun fetchSanction(
            context: Context,
            serverUrl: String,
            langCd: String,
            result: Result,
            listener: (Map<String, String>?) -> Unit
        ) {
            val restrict = result.userInfo?.get("restrict") ?: "{}"
            val body = JSONObject(restrict)
            try {
                // getString throws JSONException when banCd is missing, and that is how a
                // restriction without a ban code skips the network call.
                val banCd = body.getString("banCd")
                val appId = Constants.get("service_id", "")
                val headers = buildHeaders(context)
                // On completion, FetchSanctionCallback adds the server message to this same body
                // before it reaches the listener.
                fetchRestrict(serverUrl, headers, banCd, appId, langCd, FetchSanctionCallback(body, listener))
            } catch (e: JSONException) {
                listener(mapOf("restrict" to body.toString()))
            }
        }

        // Builds a server error result, attaching extra data for the error codes that carry it.
        internal fun makeFailResult(body: JSONObject): Result {
            // Server replies use either code/message or return_code/return_message. If neither key
            // is present, getInt or getString throws JSONException to the caller.
            val code = if (body.has("code")) body.getInt("code") else body.getInt("return_code")
            val message = if (body.has("message")) body.getString("message") else body.getString("return_message")
            return when (code) {
                Operation.InactiveCode_AuthSign -> {
                    val value = body.getJSONObject("value")
                    // With an access token, the inactive-account result carries member_no and
                    // access_token, and member_no must then exist. Without a token, it carries the
                    // configured login web URL.
                    if (value.has("access_token")) {
                        val memberNo = value.getString("member_no")
                        val accessToken = value.getString("access_token")
                        Result.makeServerErrorResult(
                            code, message,
                            mapOf("member_no" to memberNo, "access_token" to accessToken)
                        )
                    } else {
                        val url = Constants.get("stove_login_web_url", "https://login.vendor.example/auth/login")
                        Result.makeServerErrorResult(code, message, mapOf("url" to url))
                    }
                }
                Operation.WithdrawCode_AuthSign -> {
                    // value is optional here. When it is present, a missing access_token defaults
                    // to an empty string, but withdraw_dt and withdraw_request_dt are required.
                    // The withdraw_dt value is exposed under the key "withdrawal_dt".
                    if (body.has("value")) {
                        val value = body.getJSONObject("value")
                        val accessToken = value.optString("access_token", "")
                        val withdrawDt = value.getString("withdraw_dt")
                        val withdrawRequestDt = value.getString("withdraw_request_dt")
                        Result.makeServerErrorResult(
                            code, message,
                            mapOf(
                                "access_token" to accessToken,
                                "withdrawal_dt" to withdrawDt,
                                "withdraw_request_dt" to withdrawRequestDt
                            )
                        )
                    } else {
                        Result.makeServerErrorResult(code, message)
                    }
                }
                // All four of these codes return only the configured login web URL, with the given
                // default as the fallback.
                Operation.BlockOverseasLoginCode_AuthSign, Operation.LoginRestrictionsCode_AuthSign, Operation.RepeatedPasswordErrorCode_AuthSign, Operation.DuplicateLoginCode_AuthSign -> {
                    val url = Constants.get("stove_login_web_url", "https://login.vendor.example/auth/login")
                    Result.makeServerErrorResult(code, message, mapOf("url" to url))
                }
                // value.RESTRICT is required and is stored as a JSON string under "restrict", the
                // form that fetchSanction parses back.
                Operation.SanctionCode_AuthSign -> {
                    val value = body.getJSONObject("value")
                    Result.makeServerErrorResult(
                        code, message,
                        mapOf("restrict" to value.getJSONObject("RESTRICT").toString())
                    )
                }
                else -> Result.makeServerErrorResult(code, message)
            }
        }

        /**
         * Posts sign-in to the auth server at the given uri path, names the provider GPG and sends
         * recallToken inside provider_data. No authorization header is sent. LoginResponseHandler
         * handles the reply, along with recallToken and the listener.
         */
        internal fun signIn(
            context: Context,
            uri: String,
            recallToken: String = "",
            listener: (Result, Map<String, String>?) -> Unit
        ) {
            val authUrl = Constants.get("auth_sign_url", "https://api.vendor.example")
            var url = "$authUrl/$uri"
            val method = HttpMethod.POST

            val body = JSONObject()
            body.putIgnoreException("client_id", Constants.get("market_game_id", ""))
            body.putIgnoreException("service_id", Constants.get("service_id", ""))
            body.putIgnoreException("provider_cd", "GPG")

            val providerData = JSONObject()
            providerData.putIgnoreException("recall_token", recallToken)
            body.putIgnoreException("provider_data", providerData)

            // An invalid "gds" constant makes the JSONObject constructor throw. The exception is
            // swallowed, so the body simply lacks gds_info.
            try {
                val gdsJson = Constants.get("gds", "{}")
                body.putIgnoreException("gds_info", JSONObject(gdsJson))
            } catch (e: JSONException) {
            }
            val deviceInfo = CommonLog.makeDeviceInfo()
            deviceInfo.remove("carrier")
            deviceInfo.remove("runningPlatformType")
            body.putIgnoreException("device_info", deviceInfo)

            val request = Request(
                url,
                method,
                body.toString().toByteArray(),
                "application/json",
                buildHeaders(context = context)
            ).apply { module = "auth-googleplaygames"; version = "2.8.1" }

            Network.performRequest(request, LoginResponseHandler(context, recallToken, listener))
        }

        /**
         * Fetches the link list for this service and sessionId. The listener always gets a
         * non-null array: the server's value array when code is 0, and an empty JSONArray
         * alongside any error result.
         */
        internal fun fetch(
            context: Context,
            sessionId: String,
            listener: (Result, JSONArray?) -> Unit
        ) {
            val serviceId = Constants.get("service_id", "")
            val authUrl = Constants.get("auth_sign_url", "https://api.vendor.example")
            val uri = "sign/v1.0/gpg/link/list/$serviceId/$sessionId"
            val url = "$authUrl/$uri"
            val method = HttpMethod.GET

            val request = Request(
                url,
                method,
                contentType = "application/json",
                headers = buildHeaders(context)
            ).apply { module = "auth-googleplaygames"; version = "2.8.1" }

            Network.performRequest(request) { result, response ->
                if (result.isSuccessful) {
                    try {
                        // A missing code, message or value field, a value that is not an array, or
                        // a body that is not JSON all end in the JSONException branch.
                        val body = JSONObject(String(response!!.body))

                        val code = body.getInt("code")
                        val message = body.getString("message")
                        if (code == 0) {
                            val valueArray = body.getJSONArray("value")

                            listener(Result.successResult, valueArray)
                        } else {
                            listener(Result.makeServerErrorResult(code, message), JSONArray())
                        }
                    } catch (e: JSONException) {
                        // Parse failures are reported as a server error with code -1 and the
                        // exception text as the message.
                        listener(Result.makeServerErrorResult(-1, "$e"), JSONArray())
                    }
                } else {
                    listener(result, JSONArray())
                }
            }
        }

        /**
         * Links the signed-in account to the recall session and sends the current access token as
         * a bearer header. With no token, the request goes without authorization.
         */
        internal fun link(
            context: Context,
            sessionId: String,
            listener: (Result, JSONObject?) -> Unit
        ) {
            val authUrl = Constants.get("auth_sign_url", "https://api.vendor.example")
            val url = "$authUrl/sign/v1.0/gpg/link"
            val method = HttpMethod.POST

            val postData = JSONObject()
            postData.put("recall_session_id", sessionId)

            val request = Request(
                url,
                method,
                postData.toString().toByteArray(),
                "application/json",
                buildHeaders(context, Auth.getAccessToken()?.token)
            ).apply { module = "auth-googleplaygames"; version = "2.8.1" }

            Network.performRequest(request) { result, response ->
                if (result.isSuccessful) {
                    try {
                        val body = JSONObject(String(response!!.body))

                        val code = body.getInt("code")
                        val message = body.getString("message")
                        if (code == 0) {
                            listener(Result.successResult, body)
                        } else {
                            // Unlike fetch, a non-zero code still hands the listener the parsed
                            // body, so callers can read fields beyond code and message. Parse and
                            // transport failures give null.
                            listener(Result.makeServerErrorResult(code, message), body)
                        }
                    } catch (e: JSONException) {
                        listener(Result.makeServerErrorResult(-1, "$e"), null)
                    }

                } else {
                    listener(result, null)
                }
            }
        }

        /**
         * Requests restriction details for a ban code from the given server, using headers built
         * by the caller. Uri.Builder percent-encodes the query values. The response is handled by
         * ResponseMessageHandler, which wraps the FetchSanctionCallback.
         */
        fun fetchRestrict(
            serverUrl: String,
            map: LinkedHashMap<String, String>,
            banCd: String?,
            appId: String?,
            langCd: String?,
            callback: FetchSanctionCallback
        ) {
            val method = HttpMethod.GET
            val url = Uri.parse("$serverUrl/mauth/v4/restrict")
                .buildUpon()
                .appendQueryParameter("ban_cd", banCd)
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("lang_cd", langCd)
                .build()
                .toString()

            val request = Request(
                url,
                method,
                contentType = "application/json",
                headers = map
            ).apply {
                module = "auth-googleplaygames"
                version = "2.8.1"
            }

            Network.performRequest(request, ResponseMessageHandler(callback))

        }
    }
}
