package com.fenvozo.auth.apple

import android.webkit.JavascriptInterface
import com.fenvozo.base.result.Result

/*
 * AppleLoginActivity's outcomes, run once it is destroyed, and the page's bridge.
 */

/** The ID token's subject is the Apple user; the token's payload goes along. */
internal class AppleLoginSuccess(private val userId: String, private val payload: String) : () -> Unit {
    override fun invoke() = AppleProvider.loginResult(Result.successResult, mapOf("user_id" to userId, "token" to payload))
}

/** The person cancelled on the page, pressed back or close, or the activity went away. */
internal object CancelledCallback : () -> Unit {
    override fun invoke() = AppleProvider.loginResult(Result.canceledResult, mapOf())
}

internal typealias BackPressedCallback = CancelledCallback
internal typealias CloseCallback = CancelledCallback
internal typealias DestroyedCallback = CancelledCallback

internal class ErrorCallback(private val error: String) : () -> Unit {
    override fun invoke() = AppleProvider.loginResult(Result(AppleProvider.Domain, AppleProvider.AppleServerError, "AppleServerError", mapOf("error" to error)), mapOf())
}

/** _StoveJSBridge: the page calls invoke(callback, data), e.g. invoke("close", "{...}"). */
internal class JavaScriptInterface(private val listener: (String, String?) -> Unit) {
    @JavascriptInterface
    fun invoke(callback: String, data: String?) = listener(callback, data)
}
