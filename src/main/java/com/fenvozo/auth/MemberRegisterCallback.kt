package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.result.Result

/** After a member was registered with the provider's account: signs that member in to the game (its GUID token). */
internal class MemberRegisterCallback(
    private val activity: Activity,
    private val provider: Provider,
    private val providerLoginMap: Map<String, String>,
    private val termsList: List<TermsOfServiceData>,
    private val callback: (Result, AccessToken?, String?) -> Unit,
    private val loginEnvironment: String?,
) : (Result, AccessToken?) -> Unit {
    override fun invoke(result: Result, accessToken: AccessToken?) {
        if (!result.isSuccessful) return callback(result, null, loginEnvironment)
        Auth.login(activity.applicationContext, provider, providerLoginMap) { loginResult, token -> callback(loginResult, token, loginEnvironment) }
    }
}
