/*
 * Continues email registration once a captcha finishes. On success it builds the extra request
 * data from the fragment's state and starts Email.register, with RegisterPopResultHandler handling
 * the reply. On failure it passes the result to OperationUI with SilentResultCallback.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.RegisterFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class RegisterCaptchaResultCallback(
    private val registerFragment: RegisterFragment,
    private val email: String,
    private val password: String,
) : ((Result, String?) -> Unit) {

    override fun invoke(result: Result, token: String?) {
        registerFragment.run {
            // Hide the progress first so the failure path leaves no spinner. The success path
            // shows it again before the network call.
            showProgress(View.GONE, true)

            if (result.isSuccessful) {
                val extraHeader = mutableMapOf<String, Any>()
                extraHeader.apply {
                    // The token may be null. It is nested under "header" as the "Captcha-Token"
                    // entry.
                    this += "header" to mapOf("Captcha-Token" to token)
                    // isLink becomes the string "1", otherwise "0". Birth and nation are added
                    // only when they are non-empty.
                    this += "regist_flag" to (if (isLink) "1" else "0")
                    if (birth.isNotEmpty()) this += "birth" to birth
                    if (nation.isNotEmpty()) this += "nation" to nation
                }
                showProgress(View.VISIBLE, true)
                Email.register(attachedContext, email, password, list, extraHeader, RegisterPopResultHandler(registerFragment, email, password))
            } else {
                OperationUI.handleResult(registerFragment, result, SilentResultCallback)
            }
        }
    }
}
