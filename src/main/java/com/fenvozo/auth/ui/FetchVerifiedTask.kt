/*
 * Checks email verification against the gateway and picks the request by whether an email was
 * supplied. A given email queries that address's verification status, while no email queries the
 * certified email of the currently signed-in member using its token.
 */
package com.fenvozo.auth.ui

import android.content.Context
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.email.MegaGateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import org.json.JSONObject

internal class FetchVerifiedTask(private val context: Context, private val email: String?, private val callback: (Result, Boolean?, String?) -> Unit) : () -> Unit {
    override fun invoke() {
        if (email != null) MegaGateway.verificationStatus(serverUrl = Constants.get("gateway_url", "https://api.gateway.example"), email, MegaGateway.makeHeaders(context, language = Localization.getLanguageString(context)), JSONObject(), UiThreadStatusRunner(callback)) else {
            val accessToken = Auth.getAccessToken()
            // With no signed-in token, the member number falls back to 0 and the token to null,
            // and the request is still sent.
            val memberNumber = accessToken?.user?.memberNumber ?: 0L
            val token = accessToken?.token
            MegaGateway.certifiedEmail(serverUrl = Constants.get("gateway_url", "https://api.gateway.example"), memberNumber, MegaGateway.makeHeaders(context, token, language = Localization.getLanguageString(context)), MainThreadResultDispatcher(callback))
        }
    }
}
