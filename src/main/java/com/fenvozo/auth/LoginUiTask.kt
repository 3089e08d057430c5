package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** Hands a result and what came with it (an access token, a provider's values) to the listener, as a task to post to the UI thread. */
class LoginUiTask<T>(private val listener: (Result, T) -> Unit, private val result: Result, private val value: T) : () -> Unit {
    override fun invoke() = listener(result, value)
}
