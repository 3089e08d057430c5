/*
 * Runs as a no-argument task that builds the push registration payload from the token, the device
 * language and the signed-in user's game profile. It then hands the payload to
 * firebase.isRegistered, with a PushRegisterCallback carrying the gateway host, access token,
 * payload and member number.
 */
package com.fenvozo.push.firebase

import android.content.Context
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import org.json.JSONObject

internal class PushRegistrationRequest(private val pushToken: String, private val context: Context, private val firebase: Firebase, private val callback: (Result) -> Unit): () -> Unit {
    override fun invoke() {
        // The gateway_url constant is used when set, and otherwise the built-in default.
        val host = Constants.get("gateway_url", "https://api.gateway.example")
        val accessToken = Auth.getAccessToken()
        val user = accessToken?.user
        val gameProfile = user?.gameProfile
        // Without a signed-in user the member number falls back to 0.
        val stoveId = user?.memberNumber?: 0L
        val obj = JSONObject().apply {
            putIgnoreException(this, "push_token", pushToken)
            putIgnoreException(this, "lang", Localization.getLanguageString(context))
            putIgnoreException(this, "push_type", "F")
            // nickname_no and server_id are added only when the profile provides them.
            gameProfile?.characterNumber?.let{ putIgnoreException(this, "nickname_no", it.toLong()) }
            gameProfile?.world?.let{ putIgnoreException(this, "server_id", it) }
        }
        firebase.isRegistered(context, stoveId, obj, PushRegisterCallback(callback, host, accessToken, obj, firebase, stoveId, context))
    }
}
