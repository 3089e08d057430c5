package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Sends the built sign-in body; the token is set as the current one unless it is for a link. */
internal class LoginRequestCallback(
    private val isLink: Boolean,
    private val context: Context,
    private val serverUrl: String,
    private val listener: (Result, AccessToken?) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(body: JSONObject) = MegaGateway.login(context, serverUrl, body, Localization.getLanguageString(context)) { result, json ->
        if (!result.isSuccessful) return@login listener(result, null)
        val token = AccessToken(json)
        if (!isLink) Auth.setAccessToken(context, token)
        listener(result, token)
    }
}
