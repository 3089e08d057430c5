package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** The member version refreshed its token: this copy of it takes the refreshed token too. */
internal class ForwardRefreshCallback(private val accessToken: AccessToken, private val listener: (Result) -> Unit) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            com.fenvozo.member.auth.Auth.accessToken?.let { accessToken.parseFromJSONObjectAndSetGameProfile(it.toJSONObject()) }
        }
        listener(result)
    }
}
