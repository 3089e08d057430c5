package com.fenvozo.auth.ui.guid.email

import android.view.View
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.CredentialResultCallback
import com.fenvozo.auth.ui.LoginJoinResultHandler
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

/**
 * The game's terms, asked for when an email account without a game user signs in: once agreed,
 * the account becomes the game's user (Email.registerForGame) and the sign-in screen ends with its
 * email and password; close ends the screen, a cancel leaves it open.
 */
internal class LoginAgreementCallback(private val fragment: LoginFragment) : (Result, List<TermsOfServiceData>) -> Unit {
    override fun invoke(result: Result, list: List<TermsOfServiceData>) {
        fragment.setProgressVisibility(View.GONE, true)
        if (result.isSuccessful) {
            val email = fragment.binding?.emailEditText?.text.toString().trim()
            val password = fragment.binding?.passwordEditText?.text.toString()
            fragment.setProgressVisibility(View.VISIBLE, true)
            Email.registerForGame(fragment.attachedContext, email, password, list, null,
                CredentialResultCallback(email, password, LoginJoinResultHandler(fragment)))
        } else if (result == EmailUI.closeAllResult) {
            fragment.popBackStack()
            fragment.listener?.invoke(result, emptyMap())
        }
    }
}
