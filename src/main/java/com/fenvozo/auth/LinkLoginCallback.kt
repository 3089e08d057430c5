/*
 * Takes the provider's login result while linking a provider to the current user and picks which
 * link or registration call completes it. Provider type 101 is handled first and separately: it
 * may push a recall token into the access token and restart the refresh timer, then reports the
 * raw result. For other types, a failure is reported with the login environment. A success is
 * routed by game_first_play_yn, provider type and guest status to a callback that gets
 * resultCallback and loginEnv.
 */
package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.result.Result

class LinkLoginCallback(provider: Provider, user: User, activity: Activity, resultCallback: (Result, String?, String?) -> Unit) :
    Function2<Result, Map<String, String>, Unit> {

    private val provider = provider
    private val resultCallback = resultCallback
    private val activity = activity
    private val user = user

    override fun invoke(providerResult: Result, providerLoginMap: Map<String, String>) {

        if (provider.providerType == 101) {

            val recallToken = providerLoginMap["recall_token"] ?: ""

            // Auth.accessToken must be non-null here, or the !! throws.
            val gpgs = Auth.accessToken!!.isGooglePlayGamesLogin()

            // The recall token goes to the listener only when it is non-empty and the current
            // token is a Google Play Games login.
            if (recallToken.isNotEmpty() && gpgs) {
                val accessTokenJsonObj = Auth.accessToken!!.toJSONObject()
                accessTokenJsonObj.putIgnoreException("recall_token", recallToken)
                user.accessTokenChangedListener?.let { it(accessTokenJsonObj) }
                Auth.runTokenRefreshTimer(activity.applicationContext)
            }

            resultCallback(providerResult, null, null)

            return
        }

        var loginEnv = providerLoginMap["loginEnvironment"]

        if (!providerResult.isSuccessful()) {
            resultCallback(providerResult, loginEnv, null)
            return
        }

        val context = activity.applicationContext

        val providerType = provider.providerType
        var gameFirstPlayYn: Any? = ""
        if (providerLoginMap.containsKey("game_first_play_yn")) {
            gameFirstPlayYn = providerLoginMap["game_first_play_yn"]
        }

        // Only the exact string "Y" takes the first-play path. A missing key leaves "" and falls
        // through to the type and guest checks.
        if (gameFirstPlayYn == "Y") {
            user.linkGameMember(context, provider, providerLoginMap, GameMemberLinkCallback(loginEnv, resultCallback))
        } else {
            if (provider.providerType == 1) {
                user.linkGameMember(context, provider, providerLoginMap, GameMemberLinkCallback(loginEnv, resultCallback))
            } else {
                if (user.isGuest()) {
                    user.getTermsOfServiceDataListForRegister(context,
                        RegisterTermsHandler(resultCallback, loginEnv, providerLoginMap, context, providerType, user, provider))
                } else {
                    user.linkGameChannel(context, provider, providerLoginMap, GameChannelLinkCallback(loginEnv, resultCallback))
                }
            }
        }
    }
}
