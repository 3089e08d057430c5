/*
 * Reports success to the callback, if one is set, whatever button value the alert returns.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class LoginRestrictListener(private val callback: (Function1<Result, Unit>?)) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        callback?.invoke(Result.successResult)
    }
}
