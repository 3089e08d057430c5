/*
 * Handles the result of a join started from NewLoginFragment, hiding its progress first. A
 * successful join either goes straight to post-login handling or, without autoLogin, checks device
 * verification before closing. Error 49700 opens a captcha whose continuation retries the join
 * with the same terms, and any other error goes to OperationUI.handleResult.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Provider
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result

internal class JoinLoginResultHandler(private val fragment: NewLoginFragment, private val provider: Provider, private val terms: List<TermsOfServiceData>, private val autoLogin: Boolean) : (Result, AccessToken?) -> Unit {
    override fun invoke(joinResult: Result, token: AccessToken?) {
        fragment.setProgressVisibility(View.GONE)
        if (joinResult.isSuccessful) {
            if (autoLogin) {
                fragment.handlePostLogin(token)
            } else {
                // Device management is shown unless the exemption constant is true or the device
                // is already verified; in either of those cases the fragment closes and reports
                // success with the token and an empty map.
                if (!Constants.get("device_setup_exemption", false) && !AuthUI.verifiedDevice()) {
                    AuthUI.manageDevices(fragment, null, VerifiedDeviceHandler(fragment))
                } else {
                    fragment.popBackStack()
                    fragment.listener?.invoke(Result.successResult, token, mapOf())
                }
            }
        } else if (joinResult.errorCode == Operation.RequiredCaptchaCode) {
            // The server asks for a captcha before the join goes on
            fragment.setCaptchaEventParameter(joinResult, provider, false)
            fragment.showCaptcha(false, CaptchaRegisterContinuation(fragment, provider, terms, autoLogin))
        } else {
            OperationUI.handleResult(fragment, joinResult, NoOpResultCallback)
        }
    }
}
