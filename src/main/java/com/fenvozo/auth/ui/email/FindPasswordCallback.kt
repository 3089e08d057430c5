package com.fenvozo.auth.ui.email

import android.view.View
import com.fenvozo.auth.ui.SilentResultCallback
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * The answer to the find-password screen's request: the mail went out (its alert's OK ends the
 * screen with success), the email is not registered, or OperationUI's alert for the error.
 */
internal class FindPasswordCallback(private val fragment: FindPasswordFragment) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        when {
            fragment.isFragmentNotAdded() ->
                Logger.trace(LogLevel.ERROR, "${fragment.tag}.onSendEmailClick", logTagList("isFragmentNotAdded"))
            result.isSuccessful -> EmailUI.showEmailSentSuccessfully(fragment) {
                fragment.popBackStack()
                fragment.listener?.invoke(Result.successResult, emptyMap())
            }
            result.isServerError && result.errorCode == Email.UnRegisteredEmailServerError -> EmailUI.showUnregisteredEmail(fragment)
            else -> OperationUI.handleResult(fragment, result, SilentResultCallback)
        }
    }
}
