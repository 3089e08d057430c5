/*
 * Runs after a successful link to decide whether the link screen should close or only refresh.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.base.result.Result

internal class LinkCheckAction(private val linkFragment: LinkFragment, private val provider: Provider) : (() -> Unit) {

    override fun invoke() {
        val accessToken = Auth.getAccessToken()
        val user = if (accessToken == null) null else accessToken.user
        val providerUsers = user?.providerUsers
        // The screen closes and reports success with the provider code only when there is a token
        // with a user that has exactly one provider user. A missing token, user or list, or a size
        // of 0 or 2, refreshes the list instead.
        if (accessToken == null || user == null || providerUsers == null || providerUsers.size != 1) {
            linkFragment.refreshList()
        } else {
            linkFragment.popBackStack()
            linkFragment.listener?.invoke(Result.successResult, provider.providerCode)
        }
    }
}
