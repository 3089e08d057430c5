/*
 * Builds and sends an email sign-in request: it gathers the URL, language, headers and JSON body,
 * then hands the reply to CredentialResultCallback.
 */
package com.fenvozo.auth.ui

import android.content.Context

import com.fenvozo.auth.ui.email.Email
import com.fenvozo.auth.ui.email.MegaGateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result

internal class LoginForGameTask(
    private val context: Context,
    private val userId: String,
    private val password: String,
    private val header: Map<String, Any?>?,
    private val listener: (Result, Map<String, String>) -> Unit
) : () -> Unit {
    override fun invoke() {
        val signUrl = Constants.get("auth_sign_url", "https://auth-api.example")
        val languageCode = Localization.getLanguageString(context)
        // Extra headers come from the "header" entry of header; if that entry is missing or not a
        // map nothing is added, and on a key clash the extra value wins.
        val headers = MegaGateway.makeHeaders(context) + (header?.get("header") as? Map<String, String>
            ?: emptyMap())
        val json = Email.makeBaseJsonBody(true, userId, password)
        // The regist_flag value must be a String, or the cast throws.
        if (header?.containsKey("regist_flag") == true) {
            json.putIgnoreException("regist_flag", header["regist_flag"] as String)
        }
        MegaGateway.signInGame(
            context,
            signUrl,
            headers,
            json,
            languageCode,
            CredentialResultCallback(userId, password, listener)
        )
    }
}
