/*
 * Continues the new-login flow once the terms-of-service step returns. Success either finishes
 * login by passing the stored access token to the listener or starts device management. A
 * closeAllResult closes the screen. A cancel only logs, and any other failure becomes an error
 * through OperationUI.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result

/**
 * 利用規約の結果を処理するためのハンドラクラス
 */
internal class TermsOfServiceResultHandler(
    private val fragment: NewLoginFragment,
    private val token: AccessToken?,
) : (Result, List<TermsOfServiceData>) -> Unit {
    override fun invoke(result: Result, termsOfService: List<TermsOfServiceData>) {
        fragment.setProgressVisibility(View.GONE)
        if (result.isSuccessful) {
            // The device check is skipped when the device_setup_exemption constant is true;
            // otherwise an unverified device goes to manageDevices with NewLoginResultHandler.
            if (Constants.get("device_setup_exemption", false) || AuthUI.verifiedDevice()) {
                fragment.popBackStack()
                fragment.listener?.invoke(Result.successResult, token, emptyMap())
            }
            else {
                AuthUI.manageDevices(fragment, null, NewLoginResultHandler(fragment))
            }
        }
        else if (result == EmailUI.closeAllResult) {
            fragment.popBackStack()
            // closeAllResult is passed on as is, with a null token and an empty map.
            fragment.listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
        }
        else if (result.isCanceled) {
            // A cancel logs the sign-in view event and leaves the fragment open.
            fragment.logEvent("view.signin.normal")
        }
        else {
            OperationUI.handleResult(fragment, result, NoOpResultCallback)
        }
    }
}
