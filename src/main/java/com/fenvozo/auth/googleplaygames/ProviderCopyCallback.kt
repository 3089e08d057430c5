/*
 * Hands the listener a new GPGProvider built from the shared instance's sessionId and map, or null
 * if none is set, then clears the shared instance.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.result.Result

internal class ProviderCopyCallback(private val callback: (Result, GPGProvider?) -> Unit) : () -> Unit {
    override fun invoke() {
        val provider = if (GPGProvider.instance == null) null else GPGProvider(GPGProvider.instance!!.sessionId).apply {
            map = GPGProvider.instance!!.map
        }
        callback(Result.successResult, provider)
        GPGProvider.instance = null
    }
}
