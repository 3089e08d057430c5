package com.fenvozo.auth.google

import com.fenvozo.base.result.Result

/*
 * The outcomes that CustomTabActivity and GoogleWebSignInActivity hand to GoogleProvider.loginResult
 * once they are destroyed: an authorization code goes on to the token exchange, a closed page is a
 * cancel, a redirect without a code or with an error is a server error.
 */

/** The redirect carried an authorization code (both activities). */
internal class CodeCallback(private val code: String) : () -> Unit {
    override fun invoke() = GoogleProvider.loginResult(Result.successResult, mapOf("code" to code))
}

internal typealias CodeResult = CodeCallback

internal object MissingCodeResult : () -> Unit {
    override fun invoke() = GoogleProvider.loginResult(GoogleProvider.getGoogleServerErrorResult(0, "no code in the redirect"), mapOf())
}

internal typealias NoCodeCallback = MissingCodeResult

internal object ErrorResult : () -> Unit {
    override fun invoke() = GoogleProvider.loginResult(GoogleProvider.getGoogleServerErrorResult(0, "the redirect carried an error"), mapOf())
}

internal object MissingParamsCallback : () -> Unit {
    override fun invoke() = GoogleProvider.loginResult(GoogleProvider.googleConfigErrorResult, mapOf())
}

/** The person left the page: back, the close button, the browser closed or the activity destroyed. */
internal object CloseCallback : () -> Unit {
    override fun invoke() = GoogleProvider.loginResult(Result.canceledResult, mapOf())
}

internal typealias BackPressedCallback = CloseCallback
internal typealias BrowserClosedResult = CloseCallback
internal typealias NotFinishedCallback = CloseCallback
