/*
 * On a confirmation of 1, unlinks the provider from the current user and passes the outcome to
 * UnlinkResultHandler.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.Auth
import com.fenvozo.auth.Provider
import com.fenvozo.auth.ui.guid.LinkFragment

internal class LinkUnlinkHandler(
        private val fragment: LinkFragment,
        private val provider: Provider
) : (Int) -> Unit {
    override fun invoke(confirmation: Int) {
        // Other values do nothing, and so does a missing token or user.
        if (confirmation == 1) {
            Auth.getAccessToken()?.user?.unlink(
                    fragment.attachedContext,
                    provider,
                    UnlinkResultHandler(fragment, provider)
            )
        }
    }
}
