package com.fenvozo.auth.ui.email

import android.content.Context
import com.fenvozo.auth.operation.Operation
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/**
 * Reads a sign-in family answer (sign-in, game sign-in, game user): the listener gets the outcome
 * and no extra values (its callers add the credentials); a sanctioned account (43104) first gets
 * its restriction, looked up in the given language, under "restrict".
 */
internal class LoginCallback(
    private val listener: (Result, Map<String, String>) -> Unit,
    private val context: Context,
    private val language: String
) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = MegaGateway.read(result, response) { outcome, _ ->
        if (outcome.errorCode == Operation.SanctionCode_AuthSign) {
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            MegaGateway.fetchSanction(context, gatewayUrl, language, outcome) { restrict ->
                listener(outcome.copy(userInfo = restrict), emptyMap())
            }
        } else {
            listener(outcome, emptyMap())
        }
    }
}
