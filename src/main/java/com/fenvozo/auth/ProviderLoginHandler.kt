/*
 * Routes the outcome of a provider login to the next account step, and finally to callback, which
 * takes the Result, the login environment and a third string that this handler's own calls pass as
 * null. Provider type 101 returns at once, after forwarding a recall token when one came back for
 * a Google Play Games login. For other providers a failed login is reported unchanged. A
 * successful one links the game member, registers a new member or links a game channel, depending
 * on the map and on whether the user is a guest.
 */
package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.result.Result

internal class ProviderLoginHandler(
    private val provider: Provider,
    private val user: User,
    private val activity: Activity,
    private val callback: (Result, String?, String?) -> Unit,
    private val termsList: List<TermsOfServiceData>,
) : ((Result, Map<String, String>) -> Unit) {
    override fun invoke(providerLoginResult: Result, providerLoginMap: Map<String, String>) {
        if (provider.providerType == 101) {
            val recallToken = providerLoginMap["recall_token"] ?: ""
            val isRecallYn = recallToken.isNotEmpty()
            // An empty or missing recall_token leaves the token listener and the refresh timer
            // untouched, but the callback still fires.
            val isGoogleRecallLogin = Auth.accessToken!!.isGooglePlayGamesLogin()
            if (isRecallYn && isGoogleRecallLogin) {
                val recallTokenObject = Auth.accessToken!!.toJSONObject()
                recallTokenObject.putIgnoreException("recall_token", recallToken)
                user.accessTokenChangedListener?.invoke(recallTokenObject)
                Auth.runTokenRefreshTimer(activity.applicationContext)
            }
            return callback(providerLoginResult, null, null)
        }

        val loginEnvironment = providerLoginMap["loginEnvironment"]
        if (!providerLoginResult.isSuccessful) {
            return callback(providerLoginResult, loginEnvironment, null)
        }

        val context = activity.applicationContext
        val providerType = provider.providerType
        // 자동 연동
        if (providerLoginMap.containsKey("game_first_play_yn") && providerLoginMap["game_first_play_yn"] == "Y") {
            user.linkGameMember(context, provider, providerLoginMap, GameMemberLinkCallback(loginEnvironment, callback))
        } else if (provider.providerType == 1) {
            user.linkGameMember(context, provider, providerLoginMap, GameMemberLinkCallback(loginEnvironment, callback))
        } else {
            // 회원 가입
            if (user.isGuest) {
                val linkMap = providerLoginMap.toMutableMap()
                linkMap.put("regist_flag", "1")
                Auth.doRegisterMember(context, providerType, linkMap, termsList, "", "", RegisterMemberCallback(user, context, provider, providerLoginMap, callback, loginEnvironment))
            } else {
                user.linkGameChannel(context, provider, providerLoginMap, GameChannelLinkCallback(loginEnvironment, callback))
            }
        }
    }
}
