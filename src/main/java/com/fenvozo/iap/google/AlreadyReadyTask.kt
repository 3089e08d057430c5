package com.fenvozo.iap.google

import com.fenvozo.base.result.Result

/** Initialize with the billing client already connected: answers success. */
internal class AlreadyReadyTask(private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(Result.successResult)
    }
}
