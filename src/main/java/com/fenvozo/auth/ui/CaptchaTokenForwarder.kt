/*
 * Relays a captcha outcome to listener, keeping the token for a successful result and replacing it
 * with null when the captcha failed.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class CaptchaTokenForwarder(private val listener: (Result, String?) -> Unit) : Function2<Result, String?, Unit> {
    override fun invoke(captchaResult: Result, token: String?) {
        if (captchaResult.isSuccessful) {
            listener.invoke(captchaResult, token)
        } else {
            listener.invoke(captchaResult, null)
        }
    }
}
