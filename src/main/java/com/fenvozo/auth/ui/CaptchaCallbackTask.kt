/*
 * Deferred task that keeps a result and a reason and, when run, hands both to
 * CaptchaUI.callbackListener.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.captcha.CaptchaUI
import com.fenvozo.base.result.Result

/**
 * CAPTCHA コールバック操作を実行するためのタスククラス
 */
internal class CaptchaCallbackTask(
    private val result: Result,
    private val reason: String,
) : () -> Unit {
    override fun invoke() {
        CaptchaUI.callbackListener(result, reason)
    }
}
