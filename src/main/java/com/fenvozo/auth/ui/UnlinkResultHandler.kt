/*
 * Handles the result of unlinking a provider on the GUID link screen (after LinkUnlinkHandler's
 * confirm). Success shows a completion alert, and failure goes to OperationUI with no follow-up.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class UnlinkResultHandler(private val linkFragment: LinkFragment, private val authProvider: Provider) : ((Result) -> Unit) {

    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            // LinkCheckAction runs when the alert completes and decides whether to close or
            // refresh.
            linkFragment.completeSuccessfullyAlert(LinkCheckAction(linkFragment, authProvider))
        } else {
            OperationUI.handleResult(linkFragment, result, IgnoreResultAction)
        }
    }
}
