/*
 * Handles the result of an email link on LinkFragment: after hiding progress it shows a success
 * alert that checks completion, closes on close-all, or lets OperationUI handle other failures.
 */
package com.fenvozo.auth.ui

import android.view.View

import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class EmailLinkHandler(
    private val fragment: LinkFragment,
    private val provider: Provider
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        with(fragment) {
            // Progress is hidden first so that it is gone even when the fragment is no longer
            // added.
            setProgressVisibility(View.GONE, true)
            if (isFragmentNotAdded()) {
                Logger.trace(
                    LogLevel.ERROR,
                    "${tag}.link",
                    logTagList("isFragmentNotAdded")
                )
                // A fragment that is not added gets no further UI work, only an error trace.
                return
            }
            if (result.isSuccessful) {
                fragment.completeSuccessfullyAlert(LinkCompletionCheck(fragment, provider))
            } else if (result == EmailUI.closeAllResult) {
                fragment.popBackStack()
                fragment.listener?.invoke(result, null)
            } else {
                OperationUI.handleResult(fragment, result, EmailLinkErrorCallback)
            }
        }
    }
}
