package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Sends the built sign-in body; the token is set as the current one unless it is for a link. */
internal class DoMegaLoginCallback(
    private val isLinkAccount: Boolean,
    private val context: Context,
    private val serverUrl: String,
    private val listener: (Result, AccessToken?) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(body: JSONObject) {
        val language = Localization.getLanguageString(context)
        MegaGateway.authSignIn(context, serverUrl, body, language, Gateway.makeHeaders(context, language = language)) { result, json ->
            if (!result.isSuccessful) return@authSignIn listener(result, null)
            val token = AccessToken(json)
            if (!isLinkAccount) Auth.setAccessToken(context, token)
            listener(result, token)
        }
    }
}
