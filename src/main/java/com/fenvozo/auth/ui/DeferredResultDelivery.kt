/*
 * Holds a result and a token and hands both to callback when invoked, so delivery can run later as
 * a Function0.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class DeferredResultDelivery(private val result: Result, private val token: String?, private val callback: ((Result, String?) -> Unit)) : Function0<Unit> {
    override fun invoke() {
        callback.invoke(result, token)
    }
}
