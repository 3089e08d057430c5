/*
 * Forwards each result unchanged to the wrapped listener.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class ResultCallbackWrapper(private val listener: (Result) -> Unit) : ((Result) -> Unit) {

    override fun invoke(result: Result) {
        listener.invoke(result)
    }
}
