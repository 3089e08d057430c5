/*
 * Handles the link result for a LinkFragment. It first hides progress and stops if the fragment is
 * no longer added. Success closes the fragment and reports the provider code, and error code 49700
 * opens a captcha. closeAllResult closes the fragment and forwards the result with no provider
 * code, while other errors go to OperationUI with LinkErrorHandler.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.operation.Operation
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * リンクフラグメントの結果を処理するためのクラス
 */
internal class LinkWithTermsResultHandler(
    private val fragment: LinkFragment,
    private val provider: Provider,
    private val termsList: List<TermsOfServiceData>,
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        // The stored visibility and the bound progress view are both set, so the state is recorded
        // even when the binding is null.
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        // When the fragment is detached, an error is logged and no branch below runs, so neither
        // its back stack nor its listener is touched.
        if (fragment.isFragmentNotAdded()) {
            Logger.trace(LogLevel.ERROR, fragment.logTag + ".onViewCreated", logTagList("isFragmentNotAdded"))
            return
        }
        if (result.isSuccessful) {
            fragment.popBackStack()
            fragment.listener?.invoke(Result.successResult, provider.providerCode)
        }
        else if (result.errorCode == Operation.RequiredCaptchaCode) {
            // The reason falls back to "signup" when userInfo is null or lacks userinfo_reason. It
            // is passed both to showCaptcha and to LinkCaptchaCallback.
            val userinfoReason = result.userInfo?.get("userinfo_reason") ?: "signup"
            fragment.setCaptchaEventParameter(result, provider)
            fragment.showCaptcha(
                userinfoReason,
                LinkCaptchaCallback(
                    provider,
                    fragment,
                    termsList,
                    userinfoReason
                )
            )
        }
        else if (result == EmailUI.closeAllResult) {
            fragment.popBackStack()
            fragment.listener?.invoke(result, null)
        }
        else {
            OperationUI.handleResult(fragment, result, LinkErrorHandler)
        }
    }
}
