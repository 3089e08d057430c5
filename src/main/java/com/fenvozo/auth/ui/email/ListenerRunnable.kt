package com.fenvozo.auth.ui.email

import com.fenvozo.base.result.Result

/** Hands a screen's result and extras to the caller's listener when it runs (EmailUI posts it on the UI thread). */
internal class ListenerRunnable(
    private val result: Result,
    private val extras: Map<String, String>,
    private val listener: (Result, Map<String, String>) -> Unit
) : () -> Unit {
    override fun invoke() = listener(result, extras)
}
