/*
 * Handles the choice from the password-changed alert for a ChangePasswordFragment.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.ChangePasswordFragment
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.base.result.Result

internal class PasswordChangedAlertListener(
    private val fragment: ChangePasswordFragment
) : Function1<Any, Unit> {
    override fun invoke(which: Any) {
        // The cast throws ClassCastException for a non-Int. Choice 1 removes all sessions and
        // reports through ChangePasswordResultCallback; any other value pops the screen and
        // reports success with no properties.
        if ((which as Int) == 1) {
            Email.removeAllSession(
                context = fragment.attachedContext,
                listener = ChangePasswordResultCallback(fragment)
            )
        } else {
            fragment.popBackStack()
            fragment.listener?.invoke(Result.successResult, emptyMap())
        }
    }
}
