package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** A launcher-app login that ends before the app answers (not installed, no temp code): its pending listeners are dropped. */
internal class LoginResultCallback(private val listener: (Result, Map<String, String>) -> Unit) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, map: Map<String, String>) {
        StoveAppProvider.loginListener = null
        StoveAppProvider.mapListener = null
        listener(result, map)
    }
}
