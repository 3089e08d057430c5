/*
 * Handles the terms lookup made while linking a provider. The spinner is hidden, and if the
 * fragment is still attached, the isLink flag is stripped before the result chooses between
 * linking, closing or error handling.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

internal class LinkTermsLoginCallback(private val fragment: LinkFragment, private val provider: Provider) : (Result, List<TermsOfServiceData>) -> Unit {
    override fun invoke(result: Result, terms: List<TermsOfServiceData>) {
        fragment.setProgressVisibility(View.GONE, true)
        when {
            fragment.isFragmentNotAdded() -> Logger.trace(LogLevel.ERROR, "${fragment.tag}.link", logTagList("isFragmentNotAdded"))
            else -> {
                // Copies the map without the isLink key and reassigns it, leaving the earlier map
                // untouched.
                provider.map = provider.map.toMutableMap().apply { remove("isLink") }.toMap()
                when {
                    result.isSuccessful() -> fragment.doLink(provider, terms)
                    // Matched before the generic branch so that close-all pops this screen and is
                    // forwarded to the listener rather than handled as an error.
                    result == EmailUI.closeAllResult -> {
                        fragment.popBackStack()
                        fragment.listener?.invoke(result, null)
                    }

                    else -> OperationUI.handleResult(fragment, result, IgnoreResultConsumer)
                }
            }
        }
    }
}
