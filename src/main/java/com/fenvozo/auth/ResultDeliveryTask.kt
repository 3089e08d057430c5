package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** Hands a finished call's result to its listener, as a task to post to the UI thread. */
class ResultDeliveryTask(private val listener: (Result) -> Unit, private val result: Result) : () -> Unit {
    override fun invoke() = listener(result)
}
