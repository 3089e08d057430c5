/*
 * Starts a login: without a stored token it opens AuthUIActivity, and otherwise it refreshes the
 * token through TokenRefreshCallback.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import android.content.Intent

import com.fenvozo.auth.Auth

internal class LoginTaskRunnable(
    private val activity: Activity,
    private val callback: AuthResultCallback
) : () -> Unit {
    override fun invoke() {
        val authToken = Auth.getAccessToken()
        if (authToken == null) {
            // The callback is handed over through AuthUI, since the started activity gets only an
            // Intent with no extras.
            AuthUI.loginListener = callback
            activity.startActivity(Intent(activity.applicationContext, AuthUIActivity::class.java))
        } else {
            authToken.refresh(
                activity.applicationContext,
                TokenRefreshCallback(activity, authToken, callback)
            )
        }
    }
}
