/*
 * Reports success to the optional callback for any button value from the alert.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class PasswordMismatchListener(private val callback: (Function1<Result, Unit>?)) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        callback?.invoke(Result.successResult)
    }
}
