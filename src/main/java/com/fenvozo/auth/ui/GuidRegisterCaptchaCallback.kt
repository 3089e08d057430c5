/*
 * Runs after the captcha step on RegisterFragment and either sends the email registration with the
 * captcha token or hands the failed captcha result to OperationUI.handleResult with a silent
 * callback.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.guid.email.RegisterFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class GuidRegisterCaptchaCallback(private val fragment: RegisterFragment, private val email: String, private val password: String) : (Result, String?) -> Unit {
    override fun invoke(captchaResult: Result, token: String?) {
        // Progress is hidden first and shown again only on the success path, so a failed captcha
        // ends with it hidden.
        fragment.showProgress(View.GONE, true)
        if (captchaResult.isSuccessful) {
            // The token goes in as a Captcha-Token header, and regist_flag is "1" when the
            // fragment is linking and "0" otherwise; these are the keys JoinRequest reads from its
            // extras.
            val extras: MutableMap<String, Any?> = mutableMapOf(
                "header" to mapOf("Captcha-Token" to token),
                "regist_flag" to if (fragment.isLink) "1" else "0"
            )
            // An empty birth or nation is left out of extras, so neither key is present.
            if (fragment.birth.isNotEmpty()) {
                extras["birth"] = fragment.birth
            }
            if (fragment.nation.isNotEmpty()) {
                extras["nation"] = fragment.nation
            }
            fragment.showProgress(View.VISIBLE, true)
            Email.register(fragment.attachedContext, email, password, fragment.list, extras, RegisterResultHandler(fragment, email, password))
        } else {
            OperationUI.handleResult(fragment, captchaResult, SilentRegisterResultHandler)
        }
    }
}
