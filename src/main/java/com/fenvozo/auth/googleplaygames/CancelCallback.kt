/*
 * Reports a cancel with no provider, then clears the shared GPGProvider instance.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.result.Result

internal class CancelCallback(private val callback: (Result, GPGProvider?) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(Result.canceledResult, null)
        GPGProvider.instance = null
    }
}
