/*
 * Forwards a result and string to the wrapped listener, dropping the string to null whenever the
 * result is not successful.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class ResultWithStringForwarder(
    private val listener: (Result, String?) -> Unit
) : (Result, String?) -> Unit {
    override fun invoke(result: Result, s: String?) {
        if (result.isSuccessful) {
            listener.invoke(result, s)
        } else {
            listener.invoke(result, null)
        }
    }
}
