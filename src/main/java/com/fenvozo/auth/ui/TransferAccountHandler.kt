/*
 * After an account-transfer screen, parses the received data into a map; a transferXAccount value
 * of success logs the user out, and anything else continues post-login with the held token.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.base.result.Result

internal class TransferAccountHandler(private val fragment: NewLoginFragment, private val token: AccessToken?) : (Result, Map<String, String?>?) -> Unit {
    override fun invoke(it: Result, state: Map<String, String?>?) {
        val receivedData = JavaScriptInterface.getDataMap(state?.get("receivedData").orEmpty())
        if (receivedData["transferXAccount"] == "success") Auth.logout(fragment.attachedContext) else {
            fragment.handlePostLogin(token)
        }
    }
}
