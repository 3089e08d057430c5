/*
 * Binds a listener to one fixed result as a no-argument function, so that delivery can be posted
 * to another thread.
 */
package com.fenvozo.auth.operation

import com.fenvozo.base.result.Result

internal class ResultNotifier(private val listener: (Result) -> Unit, private val result: Result) : () -> Unit {

    override fun invoke() {
        listener.invoke(result)
    }
}
