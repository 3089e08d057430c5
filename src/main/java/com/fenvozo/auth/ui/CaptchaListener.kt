/*
 * Answers the captcha notice (49701-49703): whichever button closed it, the callback hears success
 * (OperationUI's CaptchaCallback then hands on the original captcha result).
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class CaptchaListener(private val callback: (Result) -> Unit) : (Int) -> Unit {
    override fun invoke(which: Int) = callback(Result.successResult)
}
