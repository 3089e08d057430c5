/*
 * Defers AuthUI.withDrawCallback with the result captured at construction.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class WithdrawCallback(
        private val result: Result
) : () -> Unit {
    override fun invoke() {
        AuthUI.withDrawCallback(result)
    }
}
