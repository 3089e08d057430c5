/*
 * Bundles a captcha listener with its result, key and URL into a runnable task.
 */
package com.fenvozo.member.auth.captcha

import com.fenvozo.base.result.Result

internal class CaptchaResultTask(val listener: (Result, String?, String?) -> Unit, val result: Result, val captchaKey: String?, val captchaUrl: String?) : () -> Unit {
    override fun invoke() {
        listener(result, captchaKey, captchaUrl)
    }
}
