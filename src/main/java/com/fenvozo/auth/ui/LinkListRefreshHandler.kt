/*
 * After an unlink, closes the link screen and reports success with the provider code when exactly
 * one provider user remains. Otherwise it reloads the list.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.guid.LinkFragment
import com.fenvozo.base.result.Result

internal class LinkListRefreshHandler(
        private val fragment: LinkFragment,
        private val provider: Provider
) : () -> Unit {
    override fun invoke() {
        val user = Auth.getAccessToken()?.user
        val providerCount = user?.providerUsers?.size
        // With no access token or user the count is null, which falls to the refresh branch.
        if (providerCount == 1) {
            fragment.popBackStack()
            fragment.listener?.invoke(Result.successResult, provider.providerCode)
        } else {
            fragment.refreshList()
        }
    }
}
