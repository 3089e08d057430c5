/*
 * Turns the outcome of device management into a result and access token for the caller's callback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

internal class DeviceManageCallback(
    private val callback: Function2<Result, AccessToken?, Unit>
) : Function1<Result, Unit> {
    override fun invoke(result: Result) {
        when {
            // Checked first, so any result, even a failure, becomes success with the current token
            // when the device is verified.
            AuthUI.verifiedDevice() -> {
                callback.invoke(Result.successResult, Auth.getAccessToken())
            }
            // Close-all becomes an ordinary cancel with no token; any other result passes through
            // with a null token.
            result == EmailUI.closeAllResult -> {
                callback.invoke(Result.canceledResult, null)
            }
            else -> {
                callback.invoke(result, null)
            }
        }
    }
}
