package com.fenvozo.iap.google

import com.fenvozo.auth.Auth
import com.fenvozo.base.result.Result

/** Initialize with no one signed in: answers the unauthorized result. */
internal class NotAuthorizedTask(private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        callback(Auth.unauthorizedErrorResult)
    }
}
