package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * Logs in through the provider, then signs in with the platform; hands back the token and the
 * login environment the provider reported. A Captcha-Token given in the provider's map goes with
 * this sign-in only.
 */
internal class LoginTask(
    private val activity: Activity,
    private val provider: Provider,
    private val callback: (Result, AccessToken?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() = provider.login(activity) { result, map ->
        val environment = map["loginEnvironment"]
        val captcha = provider.map["Captcha-Token"]
        if (captcha != null) provider.map -= "Captcha-Token"
        if (!result.isSuccessful) return@login callback(result, null, environment)
        val context = activity.applicationContext
        val tokenResult = map["access_token_result"]
        if (tokenResult != null && (provider.providerType == 1 || provider.providerType == 101)) {
            val token = AccessToken(MegaGateway.convert(JSONObject(tokenResult)))
            Auth.setAccessToken(context, token)
            return@login callback(Result.successResult, token, environment)
        }
        val loginMap = if (captcha.isNullOrEmpty()) map else map + ("Captcha-Token" to captcha)
        Auth.login(context, provider, loginMap) { loginResult, token -> callback(loginResult, token, environment) }
    }
}
