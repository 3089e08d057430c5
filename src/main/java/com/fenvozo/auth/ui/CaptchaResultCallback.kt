/*
 * Receives the outcome of a captcha shown from the email login screen. It builds the same login
 * parameters as CaptchaCallback, but on failure it clears captchaShowing and uses
 * DiscardResultAction.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.email.LoginFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

/**
 * CAPTCHA の結果を処理するためのコールバッククラス
 */
internal class CaptchaResultCallback(private val fragment: LoginFragment) : (Result, String?) -> Unit {
    override fun invoke(result: Result, jwt: String?) {
        fragment.setProgressVisibility(View.GONE, true)
        if (result.isSuccessful) {
            val params = mutableMapOf<String, Any>().apply {
                put("regist_flag", if (fragment.isLink) "1" else "0")
                // The jwt goes under Captcha-Token inside a nested "header" map and may be null.
                putAll(mapOf("header" to mapOf("Captcha-Token" to jwt)))
            }
            fragment.login(params)
        }
        else {
            fragment.captchaShowing = false
            OperationUI.handleResult(fragment, result, DiscardResultAction)
        }
    }
}
