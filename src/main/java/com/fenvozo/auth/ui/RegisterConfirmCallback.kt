/*
 * Handles the answer to a register prompt: 1 closes the screen and asks the listener to log in
 * with this email, and any other value clears the input.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.RegisterFragment

internal class RegisterConfirmCallback(
    private val fragment: RegisterFragment,
    private val email: String
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        if (value == 1) {
            fragment.popBackStack()
            fragment.listener?.invoke(EmailUI.doLoginResult, mapOf("email" to email))
        } else {
            fragment.resetEditText()
        }
    }
}
