/*
 * Forwards a captcha outcome to listener and passes the token only on success; on failure the
 * listener gets the failed result with a null token, even if a token was supplied.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class CaptchaResultHandler(private val listener: (Result, String?) -> Unit) : (Result, String?) -> Unit {
    override fun invoke(captchaResult: Result, token: String?) {
        if (captchaResult.isSuccessful) {
            listener.invoke(captchaResult, token)
        } else {
            listener.invoke(captchaResult, null)
        }
    }
}
