/*
 * Continues login after email verification: success goes on to post-login handling with the held
 * token, while failure pops this screen and reports EmailUI.closeAllResult with an empty map.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

internal class EmailVerifyHandler(private val fragment: NewLoginFragment, private val token: AccessToken?) : (Result, Map<String, String?>) -> Unit {
    override fun invoke(r: Result, state: Map<String, String?>) {
        if (r.isSuccessful()) fragment.handlePostLogin(token) else {
            fragment.popBackStack()
            fragment.listener?.invoke(EmailUI.closeAllResult, null, mapOf())
        }
    }
}
