/*
 * Turns the HTTP reply to a login request into one callback call with a Result and a map of login
 * fields. When the transport succeeds and the status is 0, the map holds the access token, the
 * member number and the whole value object as JSON text. A nonzero status becomes a failure
 * Result. The sanction code instead starts a sanction lookup, and SanctionResultHandler answers
 * the callback later. Transport failures pass through unchanged, and JSON errors become a server
 * error with code -1.
 */
package com.fenvozo.auth.googleplaygames

import android.content.Context
import com.fenvozo.auth.operation.Operation
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import org.json.JSONException
import org.json.JSONObject

internal class LoginResponseHandler(
    private val context: Context,
    private val recallToken: String,
    private val callback: (Result, Map<String, String>)->Unit
) : (Result, Response?)->Unit {

    override  fun invoke(httpResult: Result, response: Response?) {
        if (httpResult.isSuccessful) {
            try {
                val bodyString = String(response!!.body)
                val container = JSONObject(bodyString)

                // The status may sit under "code" or "return_code", and "code" wins when both
                // exist; if neither exists, getInt throws a JSONException, which the catch below
                // turns into a -1 error.
                val returnMessage = if (container.has("code")) container.getInt("code") else container.getInt("return_code")
                if (returnMessage == 0) {
                    val result = container.getJSONObject("value")
                    val accessToken = result.getString("access_token")
                    val memberNo = result.getJSONObject("member").getString("member_no")
                    // The recall token is added to the value object before it is serialized, so
                    // access_token_result carries it alongside the server's fields.
                    result.putIgnoreException("recall_token", recallToken)
                    val loginInfo = mapOf("access_token_result" to result.toString(), "token" to accessToken, "member_no" to memberNo)
                    callback(Result.successResult, loginInfo)
                } else {
                    val result = RequestTask.makeFailResult(container)
                    // In this branch nothing calls the callback directly; fetchSanction gets the
                    // failure Result and a SanctionResultHandler that delivers it.
                    if (result.errorCode == Operation.SanctionCode_AuthSign) {
                        val lang = Localization.getLanguageString(context)
                        val authServerUrl = Constants.get("gateway_url", "https://api.gateway.example")
                        RequestTask.fetchSanction(context, authServerUrl, lang, result,
                            SanctionResultHandler(callback, result)
                        )
                    } else {
                        callback(result, mapOf())
                    }
                }
            } catch (e: JSONException) {
                // The message is the exception's string form.
                callback(Result.makeServerErrorResult(-1, "$e"), mapOf())
            }
        } else {
            callback(httpResult, mapOf())
        }
    }
}
