/*
 * After a link completes, either refreshes the link list or closes the screen and reports success
 * with the provider's code.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.base.result.Result

internal class LinkCompletionCheck(
    private val fragment: LinkFragment,
    private val provider: Provider
) : () -> Unit {
    override fun invoke() {
        val providers = Auth.getAccessToken()?.user?.providerUsers
        // A null token or user gives null, which also differs from 1 and so refreshes the list.
        if (providers?.size != 1) {
            fragment.refreshList()
        } else {
            fragment.popBackStack()
            fragment.listener?.invoke(Result.successResult, provider.providerCode)
        }
    }
}
