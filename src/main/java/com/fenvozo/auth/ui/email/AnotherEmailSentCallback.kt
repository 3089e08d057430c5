package com.fenvozo.auth.ui.email

import android.view.View
import com.fenvozo.auth.ui.SilentResultCallback
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * The mail to another email went out: the confirm screen follows (the address masked); a result
 * other than a cancel ends this screen too and goes to its listener. Errors get OperationUI's alert.
 */
internal class AnotherEmailSentCallback(private val fragment: VerifyAnotherFragment) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        when {
            fragment.isFragmentNotAdded() ->
                Logger.trace(LogLevel.ERROR, "${fragment.tag}.onSendClicked", logTagList("isFragmentNotAdded"))
            result.isSuccessful -> {
                val email = fragment.binding?.emailEditText?.text.toString()
                EmailUI.verifiedEmail(fragment, email, result.userInfo?.get("session") ?: "", true) { confirmResult, extras ->
                    if (!confirmResult.isCanceled) {
                        fragment.popBackStack()
                        fragment.listener?.invoke(confirmResult, extras)
                    }
                }
            }
            else -> OperationUI.handleResult(fragment, result, SilentResultCallback)
        }
    }
}
