package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.operation.Operation
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a sign-in family answer (sign-in, refresh, GUID user, links): on success the tokens and
 * user in the access token's JSON, else the mapped server error; a sanction (43104) first looks up
 * its restriction message. The member version passes its own gateway's reading of the answer.
 */
internal class LoginCallback(
    private val context: Context,
    private val language: String,
    private val listener: (Result, JSONObject) -> Unit,
    private val convert: (JSONObject) -> JSONObject = MegaGateway::convert,
    private val makeFailResult: (JSONObject) -> Result = MegaGateway::makeFailResult,
    private val fetchSanction: (Context, String, String, Result, (JSONObject?) -> Unit) -> Unit = MegaGateway::fetchSanction,
) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Gateway.read(result, response) { answerResult, answer ->
        val (outcome, token) = try {
            when {
                answerResult.isSuccessful -> answerResult to convert(Gateway.value(answer))
                answer.length() == 0 -> answerResult to JSONObject()
                else -> makeFailResult(answer) to JSONObject()
            }
        } catch (e: JSONException) {
            Result.makeServerErrorResult(-1, "$e") to JSONObject()
        }
        if (outcome.errorCode == Operation.SanctionCode_AuthSign) {
            val gatewayUrl = Constants.get(Auth.GatewayUrlKey, Auth.DefaultGatewayUrl)
            fetchSanction(context, gatewayUrl, language, outcome) { restrict ->
                listener(restrict?.let { outcome.copy(userInfo = mapOf("restrict" to it.toString())) } ?: outcome, token)
            }
        } else {
            listener(outcome, token)
        }
    }
}
