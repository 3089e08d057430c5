package com.fenvozo.auth.naver

import android.app.Activity
import com.fenvozo.auth.Provider
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import com.navercorp.nid.NaverIdLoginSDK

/**
 * Naver login through the Naver login SDK (client id and secret: settings naver_client_id,
 * naver_client_secret); NaverLoginCallback takes its answer and NaverTokenTask turns the token into
 * the sign-in map.
 */
class NaverProvider : Provider {
    override var map: Map<String, String> = emptyMap()

    override val providerCode: String
        get() = "NAVER"

    override val providerType: Int
        get() = 6

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) return listener(Result.successResult, map)
        NaverIdLoginSDK.initialize(activity.applicationContext, Constants.get("naver_client_id", ""), Constants.get("naver_client_secret", ""), Constants.get("naver_client_name", ""))
        NaverIdLoginSDK.authenticate(activity, NaverLoginCallback(this, listener))
    }

    companion object {
        internal const val Domain = "com.fenvozo.auth.naver"
        internal const val NaverServerError = 30601

        internal fun makeServerErrorResult(code: String, description: String) =
            Result(Domain, NaverServerError, "NaverServerError", mapOf("code" to code, "description" to description))
    }
}
