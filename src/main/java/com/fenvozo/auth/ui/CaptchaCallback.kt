/*
 * Receives the outcome of a captcha shown from the GUID email login screen: on success it retries
 * login with the captcha token, and otherwise it resets captchaRequested and hands the error to
 * OperationUI.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.guid.email.LoginFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

/**
 * CAPTCHA 処理のコールバックを定義するクラス
 */
internal class CaptchaCallback(private val fragment: LoginFragment): (Result, String?) -> Unit {
    override fun invoke(result: Result, jwt: String?) {
        // The progress view is hidden before branching, so both paths end with no spinner shown.
        fragment.setProgressVisibility(View.GONE, true)
        if (result.isSuccessful) {
            val params = mutableMapOf<String, Any>().apply {
                put("regist_flag", if (fragment.isLink) "1" else "0")
                // The token sits in a nested "header" map under Captcha-Token and may be null,
                // because jwt is nullable.
                putAll(mapOf("header" to mapOf("Captcha-Token" to jwt)))
            }
            fragment.login(params)
        }
        else {
            fragment.captchaRequested = false
            OperationUI.handleResult(fragment, result, SilentResultCallback)
        }
    }
}
