/*
 * Defers delivery of a fixed result to a withdraw listener until invoke is called.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class WithdrawResultRunnable(private val listener: (Result) -> Unit, private val result: Result) : (() -> Unit) {

    override fun invoke() {
        listener.invoke(result)
    }
}
