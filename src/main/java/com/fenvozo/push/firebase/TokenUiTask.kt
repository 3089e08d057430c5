package com.fenvozo.push.firebase

import com.fenvozo.base.result.Result

/** Hands a token answer to the caller's listener, posted to the UI thread. */
internal class TokenUiTask(private val listener: (Result, String?) -> Unit, private val result: Result, private val token: String?) : () -> Unit {
    override fun invoke() = listener(result, token)
}
