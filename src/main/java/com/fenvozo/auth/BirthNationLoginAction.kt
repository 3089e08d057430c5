/*
 * Logs in through the provider and reports the outcome as (Result, AccessToken?, login
 * environment). Before login it takes "birth" and "nation" out of provider.map and keeps them for
 * member registration. After a successful login it either builds the access token from the
 * response or hands off to GUID or member registration. Those registration callbacks then report
 * through resultCallback.
 */
package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.result.Result
import org.json.JSONObject

class BirthNationLoginAction(
    activity: Activity,
    provider: Provider,
    termsList: List<TermsOfServiceData>,
    resultCallback: (Result, AccessToken?, String?) -> Unit
) : () -> Unit {

    private val provider = provider
    private val activity = activity
    private val resultCallback = resultCallback
    private val termsList = termsList

    override fun invoke() {

        val localMap = provider.map.toMutableMap()

        // A missing key gives an empty string. A present value that is not a String makes the cast
        // throw.
        val birth = localMap.remove("birth") as String? ?: ""
        val nation = localMap.remove("nation") as String? ?: ""

        // The reduced map is written back before login, so the provider call runs without these
        // two keys.
        provider.map = localMap.toMap()

        provider.login(activity) { providerLoginResult: Result, providerLoginMap: Map<String, String> ->

            val loginEnv = providerLoginMap["loginEnvironment"]

            if (provider.map["Captcha-Token"] != null) {
                // The captcha token is removed after every attempt, whether it succeeded or
                // failed, so it is not left in the map for a later call.
                var map = provider.map.toMutableMap()
                map.remove("Captcha-Token")
                provider.map = map
            }

            if (!providerLoginResult.isSuccessful()) {
                resultCallback(providerLoginResult, null, loginEnv)
                return@login
            }

            // Only provider types 1 and 101 with access_token_result in the response get a token
            // built and stored here. Every other successful login goes to registration.
            if (providerLoginMap.containsKey("access_token_result") && (provider.providerType == 1 || provider.providerType == 101)) {
                val accessTokenResult = providerLoginMap["access_token_result"] as String
                val accessTokenJson = MegaGateway.convert(JSONObject(accessTokenResult))
                val accessToken = AccessToken(accessTokenJson)
                Auth.setAccessToken(activity.applicationContext, accessToken)
                resultCallback(Result.successResult, accessToken, loginEnv)
            } else {

                // Types 0 and 100 register a GUID. Any other type registers a member, which is the
                // only path that uses birth and nation.
                if (provider.providerType == 0 || provider.providerType == 100) {
                    Auth.doRegisterGUID(activity.applicationContext, provider, providerLoginMap, termsList, GuidRegisterCallback(provider, activity, resultCallback, loginEnv))
                } else {
                    Auth.doRegisterMember(activity.applicationContext, provider.providerType, providerLoginMap, termsList, birth, nation, MemberRegisterCallback(activity, provider, providerLoginMap, termsList, resultCallback, loginEnv))
                }
            }
    }
    }
}
