/*
 * Acts on the outcome of the registration check: when already registered it reports success with
 * no request, else it posts the body with the token.
 */
package com.fenvozo.push.firebase

import android.content.Context
import com.fenvozo.auth.AccessToken
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Registers the push data unless it is already registered; a registration is stored. */
internal class PushRegisterCallback(
    private val callback: (Result) -> Unit,
    private val host: String,
    private val accessToken: AccessToken?,
    private val body: JSONObject,
    private val firebase: Firebase,
    private val memberNumber: Long,
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(registered: Boolean) {
        if (registered) return callback(Result.successResult)
        Gateway.registerPush(host, accessToken?.token, body) { result ->
            if (result.isSuccessful) {
                // The body is stored in the same form RecipientsCallback builds for recipients, so
                // later checks compare like with like.
                firebase.saveRegisteredPushData(context, firebase.makeRegisteredPushData(memberNumber, body))
            }
            callback(result)
        }
    }
}
