package com.fenvozo.auth.ui.email

import android.view.View
import com.fenvozo.auth.ui.SilentResultCallback
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * The verify screen's mail went out (a verification session in userInfo["session"]): the confirm
 * screen follows, and its result comes back through VerifyAnotherCallback. Errors get OperationUI's
 * alert.
 */
internal class SendEmailCallback(private val fragment: VerifyFragment) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        when {
            !fragment.isAdded || fragment.isStateSaved ->
                Logger.trace(LogLevel.ERROR, "${fragment.tag}.onSendEmailClick", logTagList("isFragmentNotAdded"))
            result.isSuccessful ->
                EmailUI.verifiedEmail(fragment, fragment.email, result.userInfo?.get("session") ?: "", false, VerifyAnotherCallback(fragment))
            else -> OperationUI.handleResult(fragment, result, SilentResultCallback)
        }
    }
}
