/*
 * Handles the result of resending the verification mail on a VerifyConfirmFragment. Both progress
 * indicators are hidden before anything else.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.VerifyConfirmFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * 인증 메일 재전송 결과를 처리하는 콜백
 */
class VerifyConfirmResendCallback(
    private val fragment: VerifyConfirmFragment
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        with(fragment) {
            progressVisibility = View.GONE
            binding?.progress?.root?.visibility = View.GONE
            // The indicators are still hidden when the fragment is detached, because they come
            // before this check; after it, the result is only logged and dropped.
            if (isFragmentNotAdded()) {
                Logger.trace(LogLevel.ERROR, tag + ".reVerificationSession", logTagList("isFragmentNotAdded"))
                return
            }

            if (result.isSuccessful) {
                // A missing userInfo or a missing "session" entry sets session to an empty string.
                session = result.userInfo?.get("session") ?: ""
                EmailUI.showEmailReSentSuccessfully(this, IgnoreResultHandler)
            } else {
                // A failure goes to OperationUI with a VerifyEmailSuccessHandler built from this
                // same result.
                OperationUI.handleResult(this, result, VerifyEmailSuccessHandler(result, fragment))
            }
        }
    }
}
