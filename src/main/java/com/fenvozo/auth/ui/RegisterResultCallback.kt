/*
 * Closes the register screen, then forwards the result and its string map unchanged to the
 * fragment's listener, if one is set.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.guid.email.RegisterFragment
import com.fenvozo.base.result.Result

internal class RegisterResultCallback(
    private val fragment: RegisterFragment
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, map: Map<String, String>) {
        fragment.popBackStack()
        fragment.listener?.invoke(result, map)
    }
}
