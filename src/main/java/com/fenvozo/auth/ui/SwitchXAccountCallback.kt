package com.fenvozo.auth.ui

import android.app.Activity
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.base.result.Result

/**
 * After the X account transfer page opened by AuthUI's X login check: a transfer ends the session
 * (the listener gets the result with no token), anything else goes on to the terms of service.
 */
internal class SwitchXAccountCallback(
    private val activity: Activity,
    private val listener: (Result, AccessToken?) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            Auth.logout(activity.applicationContext)
            listener(result, null)
        } else {
            AuthUI.handlePostLogin(activity, listener)
        }
    }
}
