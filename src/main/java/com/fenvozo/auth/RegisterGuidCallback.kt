package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.termsofservice.Gateway as TermsGateway
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * Sends the built GUID registration body; the new user's token becomes the current one and the
 * terms it agreed to are saved with it.
 */
internal class RegisterGuidCallback(
    private val provider: Provider,
    private val list: List<TermsOfServiceData>,
    private val context: Context,
    private val serverUrl: String,
    private val language: String,
    private val listener: (Result, AccessToken?) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(body: JSONObject) = MegaGateway.registerGUID(context, serverUrl, body, language) { result, json ->
        if (!result.isSuccessful) return@registerGUID listener(result, null)
        val token = AccessToken(json)
        Auth.setAccessToken(context, token)
        TermsGateway.agreeTerms(Constants.get("terms_url", Auth.DefaultGatewayUrl), list) { listener(result, token) }
    }
}
