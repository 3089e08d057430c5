/*
 * Turns the alert's button value into a result for callback: only 1 gives success, and every other
 * value gives a canceled result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class PendingWithdrawListener(private val callback: Function1<Result, Unit>) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        if (value == 1) {
            callback.invoke(Result.successResult)
        } else {
            callback.invoke(Result.canceledResult)
        }
    }
}
