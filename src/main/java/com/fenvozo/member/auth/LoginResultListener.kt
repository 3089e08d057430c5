package com.fenvozo.member.auth

import com.fenvozo.base.result.Result

/** A launcher-app login that ends before the app answers (not installed, no temp code): its pending callbacks are dropped. */
internal class LoginResultListener(private val listener: (Result, Map<String, String>) -> Unit) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, map: Map<String, String>) {
        StoveAppProvider.resultCallback = null
        StoveAppProvider.mapCallback = null
        listener(result, map)
    }
}
