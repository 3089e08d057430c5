/*
 * Defers AuthUI.loginCallback with a captured result and token as a no-argument task.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.base.result.Result

internal class LoginCallbackRunner(private val result: Result, private val token: AccessToken?) : () -> Unit {
    override fun invoke() = AuthUI.loginCallback(result, token)
}
