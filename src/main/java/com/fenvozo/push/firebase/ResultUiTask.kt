package com.fenvozo.push.firebase

import com.fenvozo.base.result.Result

/** Hands a result to the caller's listener, posted to the UI thread. */
internal class ResultUiTask(private val listener: (Result) -> Unit, private val result: Result) : () -> Unit {
    override fun invoke() = listener(result)
}
