package com.fenvozo.auth.naver

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result
import com.navercorp.nid.oauth.NidOAuthLogin
import com.navercorp.nid.profile.NidProfileCallback
import com.navercorp.nid.profile.data.NidProfileResponse

/**
 * After the login: the Naver profile of the token's account gives the user id; id and token are
 * the sign-in map, kept on the provider. The listener runs on the UI thread.
 */
internal class NaverTokenTask(
    private val provider: NaverProvider,
    private val token: String,
    private val listener: (Result, Map<String, String>) -> Unit
) : () -> Unit {
    override fun invoke() = NidOAuthLogin().callProfileApi(object : NidProfileCallback<NidProfileResponse> {
        override fun onSuccess(result: NidProfileResponse) {
            val map = mapOf("user_id" to result.profile?.id.orEmpty(), "token" to token)
            provider.map = map
            ThreadHelper.runOnUiThread { listener(Result.successResult, map) }
        }

        override fun onFailure(httpStatus: Int, message: String) = fail(httpStatus.toString(), message)

        override fun onError(errorCode: Int, message: String) = fail(errorCode.toString(), message)

        private fun fail(code: String, message: String) = ThreadHelper.runOnUiThread { listener(NaverProvider.makeServerErrorResult(code, message), mapOf()) }
    })
}
