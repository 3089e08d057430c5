/*
 * Defers delivery of a fixed result to a listener until invoke is called (OperationUI posts it to
 * the main thread).
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class MainThreadRunnable(private val listener: (Result) -> Unit, private val result: Result) : (() -> Unit) {

    override fun invoke() {
        listener.invoke(result)
    }
}
