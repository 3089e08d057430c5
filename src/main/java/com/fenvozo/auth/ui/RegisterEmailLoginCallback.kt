/*
 * Handles a register prompt answer: 1 closes the screen and tells the listener to log in with this
 * email, and any other value clears the input.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.guid.email.RegisterFragment

internal class RegisterEmailLoginCallback(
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
