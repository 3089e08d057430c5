/*
 * Handles user info gathered for a provider login: success stores it on the provider and starts
 * login, while a close-all result ends the screen.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

internal class NewLoginUserInfoCallback(
    private val provider: Provider,
    private val fragment: NewLoginFragment
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, userInfo: Map<String, String>) {
        if (result.isSuccessful) {
            provider.map = userInfo
            fragment.login(provider)
        } else if (result == EmailUI.closeAllResult) {
            fragment.popBackStack()
            fragment.listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
        } else if (result.isCanceled) {
            // An ordinary cancel only logs a view event, and other failures do nothing.
            fragment.logEvent("view.signin.normal")
        }
    }
}
