/*
 * Adapts an Int error callback to a Result listener. The errorCode is not read, and the listener,
 * if set, always gets Result.successResult.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class GoogleErrorListener(private val listener: ((Result) -> Unit)?) : ((Int) -> Unit) {

    override fun invoke(errorCode: Int) {
        listener?.invoke(Result.successResult)
    }
}
