/*
 * Handles the reply to an email login on LoginFragment. Progress is hidden first, and a detached
 * fragment only logs. Otherwise the result picks the path. Success closes the screen and passes
 * the map on. An unregistered account either returns the typed credentials while linking or moves
 * on to terms for a new registration. Captcha-related codes show a captcha. Anything else goes to
 * OperationUI with a handler that drops its result.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.EmailProvider
import com.fenvozo.auth.ui.guid.email.LoginAgreementCallback
import com.fenvozo.auth.ui.guid.email.LoginFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * 로그인 요청 이후 에러 처리 및 캡차 재시도 분기를 담당한다.
 */
class GuidEmailLoginResultCallback(
    private val fragment: LoginFragment
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, map: Map<String, String>) {
        // This runs before the detach check, so a detached fragment is not left with a spinning
        // progress bar.
        fragment.setProgressVisibility(View.GONE, true)

        if (fragment.isFragmentNotAdded) {
            Logger.trace(LogLevel.ERROR, fragment.TAG + ".login", logTagList("isFragmentNotAdded"))
            return
        }

        when {
            result.isSuccessful -> {
                fragment.popBackStack()
                fragment.listener?.invoke(Result.successResult, map)
            }

            result.errorCode == Operation.UnregisteredGUIDCode -> {
                if (fragment.isLink) {
                    // 연동 중이면 입력한 계정 정보를 리스너에 전달한다
                    fragment.popBackStack()
                    fragment.listener?.invoke(
                        Result.successResult, mapOf(
                            "user_id" to fragment.binding?.emailEditText?.text.toString(),
                            "password" to fragment.binding?.passwordEditText?.text.toString()
                        )
                    )
                } else {
                    // Progress shows again while the registration terms run, and
                    // LoginAgreementCallback carries the flow on from there.
                    fragment.setProgressVisibility(View.VISIBLE, true)
                    val emailProvider = EmailProvider()
                    TermsOfServiceUI.agreeForRegisterGame(
                        fragment,
                        emailProvider,
                        LoginAgreementCallback(fragment)
                    )
                }
            }

            result.errorCode == Operation.RequiredCaptchaCode || result.errorCode == Operation.PasswordInvalidCode -> {
                // A wrong password after a captcha was already asked for goes to the shared error
                // handling with a handler that resets loading. Before any captcha, both codes show
                // a captcha instead.
                if (fragment.captchaRequested && result.errorCode == Operation.PasswordInvalidCode) {
                    OperationUI.handleResult(
                        fragment,
                        result,
                        LoginLoadingResetHandler(fragment)
                    )
                } else {
                    fragment.setCaptchaEventParameter(result)
                    fragment.showCaptcha()
                }
            }

            result.errorCode == Operation.NotValidCaptchaTokenCode -> {
                fragment.setCaptchaEventParameter(result)
                fragment.showCaptcha()
            }

            else -> {
                OperationUI.handleResult(fragment, result, GuidEmailLoginErrorHandler)
            }
        }
    }
}
