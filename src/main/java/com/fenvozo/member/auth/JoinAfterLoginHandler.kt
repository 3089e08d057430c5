/*
 * Handles the result of provider.login started by ProviderLoginStarter and ends in a callback with
 * a Result, an optional AccessToken and the loginEnvironment value. A failed result is forwarded
 * unchanged. When provider type 1 or 101 returns access_token_result, that token is stored and
 * returned directly. Every other successful case calls Auth.doJoin with the terms and the birth
 * and nation values held in the shared refs.
 */
package com.fenvozo.member.auth

import android.app.Activity
import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class JoinAfterLoginHandler(
  private val callback: (result: Result, AccessToken?, key: String?) -> Unit,
  private val provider: Provider,
  private val activity: Activity,
  private val termsOfService: List<TermsOfServiceData>,
  private val birthRef: Ref.ObjectRef<String>,
  private val nationRef: Ref.ObjectRef<String>
) : (Result, Map<String, String>) -> Unit {

  override fun invoke(result: Result, response: Map<String, String>) {
    val environment = response["loginEnvironment"]
    if (!result.isSuccessful()) {
      // 소셜토큰 발급이 실패한 경우
      callback(result, null,environment)
    } else {
      if (response.containsKey("access_token_result") && (provider.providerType == 1 || provider.providerType == 101)) {
        // provider 로그인 결과에 access token 이 포함된 경우 바로 저장합니다.
        val accessTokenResult = JSONObject(response["access_token_result"] as String)
        val token =
          AccessToken(
            if (accessTokenResult.optJSONObject("account_info") == null) MegaGateway.convert(accessTokenResult)
            else Gateway.convert(accessTokenResult)
          )
        Auth.setAccessToken(activity.applicationContext, token)
        callback(Result.successResult, token, environment)
      } else {
        var newResponse = (response)
        if (provider.providerType == 0) {
          val device = provider.map["Captcha-Token"]
          // An empty Captcha-Token counts as absent, so only a non-empty value is copied into the
          // response sent to doJoin.
          val captchaToken = if (device != null) device.ifEmpty { null } else null
          if (captchaToken != null) {
            newResponse = newResponse.toMutableMap().apply { put("Captcha-Token", captchaToken) }
          }
        }

        // The token is stripped from provider.map for every provider type, after type 0 has copied
        // it, so later uses of the same provider no longer carry it.
        if (provider.map["Captcha-Token"] != null) {
          provider.map = provider.map.toMutableMap().apply { remove("Captcha-Token") }
        }
        // 약관 정보와 birth, nation 으로 직접 join 을 요청합니다.
        Auth.doJoin(
          activity.applicationContext,
          provider.providerType,
          newResponse,
          termsOfService,
          birthRef.element,
          nationRef.element,
          JoinLoginCallback(activity, callback, environment)
        )
      }
    }
  }
}
