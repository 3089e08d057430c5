/*
 * Handles the guest notice answer: 1 logs a confirm event and registers with a new GuestProvider,
 * and anything else only logs a cancel; both events name the original provider.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.GuestProvider
import com.fenvozo.auth.Provider

internal class GuestRegisterCallback(
    private val fragment: NewLoginFragment,
    private val provider: Provider
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        if (value == 1) {
            fragment.logEvent("click.signin.normal.noti.guest.confirm", provider)
            fragment.doRegister(GuestProvider())
        } else {
            fragment.logEvent("click.signin.normal.noti.guest.cancel", provider)
        }
    }
}
