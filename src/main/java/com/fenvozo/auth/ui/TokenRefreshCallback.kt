/*
 * After LoginTaskRunnable's refresh of the stored session's token: the callback gets the refreshed
 * token, or the refresh's error with no token.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.base.result.Result

internal typealias AuthResultCallback = (Result, AccessToken?) -> Unit

@Suppress("unused")
internal class TokenRefreshCallback(
    private val activity: Activity,
    private val accessToken: AccessToken,
    private val callback: AuthResultCallback
) : (Result) -> Unit {
    override fun invoke(refreshResult: Result) {
        callback(refreshResult, if (refreshResult.isSuccessful) Auth.getAccessToken() else null)
    }
}
