/*
 * Routes the outcome of a login request back to a LoginFragment. The progress overlay is always
 * hidden first, even when the fragment is gone. The when branches are checked in order: a detached
 * fragment only gets an error trace, success pops and forwards the properties, captcha-related
 * codes show the captcha, and everything else goes to OperationUI.handleResult.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.ui.email.LoginFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class LoginResultCallback(
    private val fragment: LoginFragment
) : Function2<Result, Map<String, String>, Unit> {
    override fun invoke(result: Result, properties: Map<String, String>) {
        fragment.setProgressVisibility(View.GONE, true)
        when {
            // Checked before success, so a result that arrives after detach or state save never
            // touches the back stack.
            fragment.isFragmentNotAdded() -> {
                Logger.trace(
                    level = LogLevel.ERROR,
                    name = "${fragment.tag}.login",
                    tags = logTagList("isFragmentNotAdded")
                )
            }
            result.isSuccessful -> {
                fragment.popBackStack()
                fragment.listener?.invoke(Result.successResult, properties)
            }
            // Code 43002 while a captcha is already showing goes to handleResult with
            // LoginDismissAction. 49700, or 43002 with no captcha showing, stores event parameters
            // and then shows the captcha. For example, 43002 with captchaShowing false calls
            // setCaptchaEventParameter, then showCaptcha.
            result.errorCode == Operation.RequiredCaptchaCode || result.errorCode == Operation.PasswordInvalidCode -> {
                if (fragment.captchaShowing && result.errorCode == Operation.PasswordInvalidCode) {
                    OperationUI.handleResult(
                        fragment = fragment,
                        result = result,
                        listener = LoginDismissAction(fragment)
                    )
                } else {
                    fragment.setCaptchaEventParameter(result = result)
                    fragment.showCaptcha()
                }
            }
            // 49703 always shows the captcha, whatever captchaShowing is.
            result.errorCode == Operation.NotValidCaptchaTokenCode -> {
                fragment.setCaptchaEventParameter(result = result)
                fragment.showCaptcha()
            }
            else -> {
                OperationUI.handleResult(
                    fragment = fragment,
                    result = result,
                    listener = EmailLoginErrorHandler
                )
            }
        }
    }
}
