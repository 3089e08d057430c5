/*
 * Ignores the clicked index and always reports a success result to the callback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class ExpiredTokenListener(private val callback: (Result) -> Unit) : (Int) -> Unit {
    override fun invoke(it: Int) = callback(Result.successResult)
}
