/*
 * Wraps a Result in a no-argument function that passes it to AuthUI.manageAccountCallback when
 * invoked.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class ManageAccountCallback(
    private val result: Result
) : Function0<Unit> {
    override fun invoke() {
        AuthUI.manageAccountCallback(result)
    }
}
