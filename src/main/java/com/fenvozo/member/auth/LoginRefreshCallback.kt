package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.base.result.Result

/** A token got by refresh (login history, the launcher app) becomes the current one; the listener gets it. */
internal class LoginRefreshCallback(private val context: Context, private val accessToken: AccessToken, private val listener: (Result, AccessToken?) -> Unit) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (!result.isSuccessful) return listener(result, null)
        Auth.setAccessToken(context, accessToken)
        listener(result, accessToken)
    }
}
