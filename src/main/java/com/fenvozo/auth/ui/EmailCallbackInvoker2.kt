/*
 * Deferred task that looks up EmailUI's callback listener only when run, then passes it the stored
 * result and user info.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

/**
 * メール認証のコールバックを呼び出すためのタスククラス
 */
internal class EmailCallbackInvoker2(
    private val result: Result,
    private val userInfo: Map<String, String>,
) : () -> Unit {
    override fun invoke() {
        EmailUI.callbackListener()(result, userInfo)
    }
}
