/*
 * Reads the push settings from the gateway_url host with the current auth token; with no signed-in
 * token the request goes out without an authorization header.
 */
package com.fenvozo.push.firebase

import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import com.fenvozo.push.PushSettings

/** The signed-in account's push settings from the platform. */
internal class FetchPushSettingsTask(private val callback: (Result, PushSettings?) -> Unit) : () -> Unit {
    override fun invoke() {
        val url = Constants.get("gateway_url", "https://api.gateway.example")
        Gateway.fetchPushSettings(url, Auth.getAccessToken()?.token, callback)
    }
}
