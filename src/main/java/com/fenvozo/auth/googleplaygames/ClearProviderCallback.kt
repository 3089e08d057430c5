/*
 * Reports success with no provider, then clears the shared GPGProvider instance so that later
 * reads find none.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.result.Result

internal class ClearProviderCallback(private val callback: (Result, GPGProvider?) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(Result.successResult, null)
        GPGProvider.instance = null
    }
}
