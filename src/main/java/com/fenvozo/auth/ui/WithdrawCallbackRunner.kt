/*
 * Defers AuthUI.withDrawCallback with a captured result as a no-argument task.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class WithdrawCallbackRunner(private val result: Result) : () -> Unit {
    override fun invoke() = AuthUI.withDrawCallback(result)
}
