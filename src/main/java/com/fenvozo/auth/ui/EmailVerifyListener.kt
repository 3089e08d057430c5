package com.fenvozo.auth.ui

import android.app.Activity
import com.fenvozo.auth.AccessToken
import com.fenvozo.base.result.Result

/**
 * After the email verification that AuthUI's X login check asks for: a verified email goes on to
 * the terms of service, anything else reaches the listener with no token.
 */
internal class EmailVerifyListener(
    private val activity: Activity,
    private val listener: (Result, AccessToken?) -> Unit
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, data: Map<String, String>) {
        if (result.isSuccessful) AuthUI.handlePostLogin(activity, listener) else listener(result, null)
    }
}
