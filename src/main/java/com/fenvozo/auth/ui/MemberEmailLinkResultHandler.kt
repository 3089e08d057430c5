/*
 * Finishes a link attempt for a LinkFragment: it hides the progress indicator, stops if the
 * fragment is no longer added, and then routes the result by outcome.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class MemberEmailLinkResultHandler(private val fragment: LinkFragment, private val provider: Provider) : Function1<Result, Unit> {
    override fun invoke(result: Result) {
        fragment.progressVisibility = View.GONE
        fragment.binding?.progress?.root?.visibility = View.GONE
        // Progress is hidden before this check, so it is cleared even when the fragment is gone
        // and nothing else happens.
        if (fragment.isFragmentNotAdded()) {
            Logger.trace(LogLevel.ERROR, fragment.logTag + ".onViewCreated", logTagList("isFragmentNotAdded"))
            return
        }
        // Success and the close-all result both pop the fragment; success reports successResult
        // with the provider code, close-all passes itself on with no code, and anything else goes
        // to OperationUI.handleResult.
        if (result.isSuccessful) {
            fragment.popBackStack()
            fragment.listener?.invoke(Result.successResult, provider.providerCode)
        } else if (result == EmailUI.closeAllResult) {
            fragment.popBackStack()
            fragment.listener?.invoke(result, null)
        } else {
            OperationUI.handleResult(fragment, result, LinkErrorHandler)
        }
    }
}
