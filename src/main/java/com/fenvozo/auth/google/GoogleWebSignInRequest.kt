package com.fenvozo.auth.google

import android.util.Base64
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONObject

/**
 * The OAuth token exchange of the web sign-in: the authorization code is traded at the token
 * endpoint for tokens, and the ID token's email and the token itself become the sign-in map (the
 * same keys as the native sign-in's).
 */
internal object GoogleWebSignInRequest {
    fun accessToken(
        url: String,
        clientId: String,
        clientSecret: String,
        authorizationCode: String,
        redirectUri: String,
        listener: (Result, Map<String, String>) -> Unit
    ) {
        val form = mapOf(
            "code" to authorizationCode,
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "redirect_uri" to redirectUri,
            "grant_type" to "authorization_code"
        ).entries.joinToString("&") { "${it.key}=${Utils.percentEncode(it.value)}" }
        val request = Request(url, HttpMethod.POST, form.toByteArray(), "application/x-www-form-urlencoded", mapOf())
        Network.performRequest(request) { result, response ->
            val body = response?.let { JSONObject(String(it.body).ifEmpty { "{}" }) } ?: JSONObject()
            val idToken = body.optString("id_token")
            if (!result.isSuccessful || idToken.isEmpty()) {
                val status = response?.statusCode ?: result.errorCode
                listener(GoogleProvider.getGoogleServerErrorResult(status, body.optString("error_description", result.errorMessage)), mapOf())
                return@performRequest
            }
            val claims = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))
            val email = claims.optString("email")
            listener(Result.successResult, mapOf("user_id" to email, "password" to email, "token" to idToken))
        }
    }
}
