/*
 * Adapts the Naver SDK login callback to this module's (Result, Map) listener. Errors are sent
 * through onFailure, which reports either a canceled result or a server-error result. On success
 * the access token is read and handed to NaverTokenTask on the default thread.
 */
package com.fenvozo.auth.naver

import com.navercorp.nid.NaverIdLoginSDK
import com.navercorp.nid.oauth.NidOAuthErrorCode
import com.navercorp.nid.oauth.OAuthLoginCallback
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

internal class NaverLoginCallback internal constructor(private val provider: NaverProvider, private val listener: (Result, Map<String, String>) -> Unit) : OAuthLoginCallback {

    override fun onError(errorCode: Int, message: String) {
        onFailure(errorCode, message)
    }

    override fun onFailure(httpStatus: Int, message: String) {
        // A user cancel is reported as a canceled result instead of a server error
        val errorCode = NaverIdLoginSDK.getLastErrorCode().code
        if(errorCode == NidOAuthErrorCode.CLIENT_USER_CANCEL.code) {
            listener(Result.getCanceledResult(), mapOf())
            return
        }

        val description = NaverIdLoginSDK.getLastErrorDescription() ?: ""

        listener(
            NaverProvider.makeServerErrorResult(errorCode, description),
            mapOf()
        )
    }

    override fun onSuccess() {
        // A missing token becomes an empty string and is still passed to the token task.
        val accessToken = NaverIdLoginSDK.getAccessToken() ?: ""

        ThreadHelper.runOnDefaultThread(
            NaverTokenTask(provider, accessToken, listener)
        )
    }

}
