package com.fenvozo.auth

import android.app.Activity
import com.fenvozo.base.result.Result

/** A GUID registration's outcome for Auth.register, with the provider's login environment. */
internal class GuidRegisterCallback(
    private val provider: Provider,
    private val activity: Activity,
    private val callback: (Result, AccessToken?, String?) -> Unit,
    private val loginEnvironment: String?,
) : (Result, AccessToken?) -> Unit {
    override fun invoke(result: Result, accessToken: AccessToken?) = callback(result, accessToken, loginEnvironment)
}
