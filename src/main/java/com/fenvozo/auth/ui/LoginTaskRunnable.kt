/*
 * Starts a login: without a stored token it opens AuthUIActivity, and otherwise it refreshes the
 * token through TokenRefreshCallback.
 */
package com.fenvozo.auth.ui

import android.app.Activity

import com.fenvozo.auth.Auth

internal class LoginTaskRunnable(
    private val activity: Activity,
    private val callback: AuthResultCallback
) : () -> Unit {
    override fun invoke() {
        val authToken = Auth.getAccessToken()
        if (authToken == null) {
            AuthUI.startLoginActivity(activity, callback, null)
        } else {
            authToken.refresh(
                activity.applicationContext,
                TokenRefreshCallback(activity, authToken, callback)
            )
        }
    }
}
