package com.fenvozo.iap.google

import com.fenvozo.base.result.Result

/** Answers a result listener with the result it was made with, on the thread that runs it. */
internal class InitResultTask(
    private val listener: (Result) -> Unit,
    private val result: Result
) : () -> Unit {
    override fun invoke() {
        listener(result)
    }
}

internal typealias ConsumeResultTask = InitResultTask
internal typealias VoidedResultTask = InitResultTask
internal typealias StartPurchaseResultTask = InitResultTask
internal typealias StartPurchaseWithOrderResultTask = InitResultTask
