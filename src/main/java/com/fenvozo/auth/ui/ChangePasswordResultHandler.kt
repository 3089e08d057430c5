/*
 * Finishes a password change request. It hides the progress indicator, stops if the fragment is
 * not added, then either shows success, asks for a captcha, or marks the failing field before the
 * shared error handling.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.ChangePasswordFragment
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

class ChangePasswordResultHandler(
        private val fragment: ChangePasswordFragment
) : (Result) -> Unit {
    override fun invoke(changePasswordResult: Result) {
        fragment.setProgressVisibility(View.GONE)

        // This check comes after hiding progress, so the indicator is cleared even when the
        // fragment is gone and nothing else is touched.
        if (fragment.isFragmentNotAdded()) {
            Logger.trace(LogLevel.ERROR, fragment.logTag + ".showCaptcha", logTagList("isFragmentNotAdded"))
            return
        }

        if (changePasswordResult.isSuccessful) {
            val view = fragment.requireView()
            fragment.hideKeyboard(view)

            fragment.showPasswordChanged()
        } else if (changePasswordResult.errorCode == Operation.NotValidCaptchaTokenCode) {
            fragment.setCaptchaEventParameter(changePasswordResult)
            fragment.showCaptcha()
        } else {
            when (changePasswordResult.errorCode) {
                // 기존 암호 오류
                Email.WrongPasswordServerError, Email.DidNotChangeServerError -> {
                    fragment.binding?.incorrectCurrentPassword = true
                }
                // These codes clear the equalNewPassword flag, and any code not listed sets no
                // binding flag before the shared handling.
                10107, 10108, 10168 -> {
                    fragment.binding?.equalNewPassword = false
                }
            }
            OperationUI.handleResult(fragment, changePasswordResult, ChangePasswordErrorHandler)
        }
    }
}
