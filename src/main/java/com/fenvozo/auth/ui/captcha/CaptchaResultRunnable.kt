/*
 * Bundles a result, a captcha value and a listener into a no-argument task that passes both to the
 * listener when run.
 */
package com.fenvozo.auth.ui.captcha

import com.fenvozo.base.result.Result

internal class CaptchaResultRunnable(
    private val result: Result,
    private val captchaValue: String?,
    private val listener: (Result, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        listener.invoke(result, captchaValue)
    }
}
