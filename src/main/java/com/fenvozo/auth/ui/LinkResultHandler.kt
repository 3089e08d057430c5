/*
 * Handles the result of an account link request from the GUID link screen. Success shows a
 * completion alert, error code 49700 leads to a captcha, and other errors go to OperationUI with a
 * no-op follow-up.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

/**
 * アカウント連携の結果を処理するためのハンドラークラス
 */
internal class LinkResultHandler(
    private val fragment: LinkFragment,
    private val provider: Provider,
    private val termsList: List<TermsOfServiceData>,
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.setProgressVisibility(View.GONE, true)
        if (result.isSuccessful) {
            fragment.completeSuccessfullyAlert(LinkCompletionCheck(fragment, provider))
        }
        else if (result.errorCode == Operation.RequiredCaptchaCode) {
            // Captcha event parameters are set from this result before the captcha is shown, and
            // the provider and terms list travel into GuidLinkCaptchaCallback.
            fragment.setCaptchaEventParameter(result, provider)
            fragment.showCaptcha(GuidLinkCaptchaCallback(fragment, provider, termsList))
        }
        else {
            OperationUI.handleResult(fragment, result, DiscardResultListener)
        }
    }
}
