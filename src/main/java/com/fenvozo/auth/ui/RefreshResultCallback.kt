/*
 * Closes the login screen after a token refresh and reports to the listener, passing the current
 * access token on success or the refresh failure with no token.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.base.result.Result

internal class RefreshResultCallback(
    private val fragment: NewLoginFragment
) : (Result) -> Unit {
    override fun invoke(refreshResult: Result) {
        if (refreshResult.isSuccessful) {
            fragment.popBackStack()
            fragment.listener?.invoke(Result.successResult, Auth.getAccessToken(), emptyMap())
        } else {
            fragment.popBackStack()
            fragment.listener?.invoke(refreshResult, null, emptyMap())
        }
    }
}
