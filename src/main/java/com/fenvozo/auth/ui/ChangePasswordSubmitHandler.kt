/*
 * Runs after the captcha step of a password change. On success it sends the change request with
 * the captcha token as an extra header and ChangePasswordResultHandler as listener; on failure it
 * passes the captcha result to the shared error handling.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.email.ChangePasswordFragment
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class ChangePasswordSubmitHandler(
        private val fragment: ChangePasswordFragment
) : (Result, String?) -> Unit {
    override fun invoke(captchaResult: Result, captchaToken: String?) {
        // Hidden first so that a failed captcha leaves no indicator, then shown again on success
        // for the change request.
        fragment.setProgressVisibility(View.GONE)

        if (captchaResult.isSuccessful) {
            fragment.setProgressVisibility(View.VISIBLE)

            // Nested under "header", e.g. {"header": {"Captcha-Token": token}}; a null token stays
            // as a null value.
            val extraHeader = mapOf("header" to mapOf("Captcha-Token" to captchaToken))

            val attachedContext = fragment.attachedContext
            val previousPassword = fragment.binding?.currentPasswordEditText?.text.toString()
            val newPassword = fragment.binding?.confirmPasswordEditText?.text.toString()

            Email.changePassword(
                attachedContext,
                previousPassword,
                newPassword,
                userInfo = extraHeader,
                listener = ChangePasswordResultHandler(fragment)
            )
        } else {
            OperationUI.handleResult(fragment, captchaResult, ChangePasswordErrorHandler)
        }
    }
}
