package com.fenvozo.member.auth

import android.app.Activity
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * Logs in through the provider, then with the platform (the launcher app's refresh token, a token
 * the provider already got, or the sign-in); hands back the token and the provider's login
 * environment. A Captcha-Token given in the provider's map goes with this sign-in only.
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
        val done = { loginResult: Result, token: AccessToken? -> callback(loginResult, token, environment) }
        when {
            Auth.isStoveApp(provider) -> Auth.doStoveAppLogin(context, map, done)
            tokenResult != null && (provider.providerType == 1 || provider.providerType == 101) -> {
                val json = JSONObject(tokenResult)
                val token = AccessToken(if (json.optJSONObject("account_info") == null) MegaGateway.convert(json) else Gateway.convert(json))
                Auth.setAccessToken(context, token)
                done(Result.successResult, token)
            }
            else -> Auth.doMegaLogin(context, provider, if (captcha.isNullOrEmpty()) map else map + ("Captcha-Token" to captcha), false, done)
        }
    }
}
