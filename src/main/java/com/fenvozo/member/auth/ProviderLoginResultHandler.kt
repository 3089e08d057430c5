/*
 * Handles a provider step during login, with the same type 101 recall_token handling and failure
 * forwarding as the join handler. On success it links with v4 for a first game play, or with v5
 * and the converted token when type 1 returns access_token_result. Every other success fetches the
 * register terms list and continues in RegisterTermsCallback, which receives the original response
 * instead of a direct join.
 */
package com.fenvozo.member.auth

import android.app.Activity
import com.fenvozo.auth.GameMemberLinkCallback
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.result.Result
import org.json.JSONObject

typealias LoginResultCallback = (Result, String?, String?) -> Unit

class ProviderLoginResultHandler(
  private val provider: Provider,
  private val user: User,
  private val activity: Activity,
  private val callback: LoginResultCallback,
) : Function2<Result, Map<String, String>, Unit> {

  override fun invoke(result: Result, response: Map<String, String>) {
    if (provider.providerType == 101) {
      val recallToken = response["recall_token"] ?: ""
      // Auth.accessToken must already be set here; the !! throws before the callback runs if it is
      // null.
      val isGoogleLogin = Auth.accessToken!!.isGooglePlayGamesLogin()
      // google play games 로그인 시 받은 recall_token 을 토큰 저장소에 저장합니다.
      if (recallToken.isNotEmpty() && isGoogleLogin) {
        val newAccessToken = Auth.accessToken!!.toJSONObject()
        newAccessToken.putIgnoreException("recall_token", recallToken)
        user.accessTokenChangedListener?.invoke(newAccessToken)
        Auth.runTokenRefreshTimer(activity.applicationContext)
      }
      callback(result, null, null)
    } else {
      val environment = response["loginEnvironment"]
      if (!result.isSuccessful()) {
        // 소셜토큰 발급이 실패한 경우
        callback(result, environment,null)
      } else {
        val context = activity.applicationContext
        val providerType = provider.providerType
        // The value must be exactly "Y"; anything else falls through, and a missing token goes to
        // the v4 link as an empty string.
        if (response.containsKey("game_first_play_yn") && response["game_first_play_yn"] == "Y") {
          // 게임 첫 플레이인 경우
          user.doLink(
            context,
            "v4",
            providerType,
            response,
            response["token"] ?: "",
            GameMemberLinkCallback(environment, callback)
          )
        } else if (response.containsKey("access_token_result") && provider.providerType == 1) {
          // Only type 1 is checked here, so any other type without a first play goes to the terms
          // lookup below.
          val accessTokenResult = JSONObject(response["access_token_result"] as String)
          val accessToken =
            AccessToken(
              if (accessTokenResult.optJSONObject("account_info") == null) MegaGateway.convert(accessTokenResult)
              else Gateway.convert(accessTokenResult)
            )
          user.doLink(
            context,
            "v5",
            providerType,
            response,
            accessToken.token,
            GameMemberLinkCallback(environment, callback)
          )
        } else {
          // No join happens here; the terms list is loaded first and the response and environment
          // travel with the callback.
          user.getTermsOfServiceDataListForRegister(context, RegisterTermsCallback(
            providerType,
            context,
            provider,
            user,
            environment,
            response,
            callback
          ))
        }
      }
    }
  }

}
