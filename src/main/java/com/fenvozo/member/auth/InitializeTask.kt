package com.fenvozo.member.auth

import android.app.Activity
import android.content.Context
import com.fenvozo.auth.Gateway
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result

/**
 * Initializes the member Auth: fetches the platform config into Constants (client and service ids
 * must come with it, else 30001), then checks maintenance (and the white list) and hands on to
 * AuthInitializer (update check, stored token, observers, timers).
 */
internal class InitializeTask(
    private val context: Context,
    private val callback: (Result) -> Unit,
    private val auth: Auth,
    private val version: String?,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        auth.zone = auth.getZone(context)
        Gateway.fetchConfig(context, version) { result ->
            when {
                !result.isSuccessful -> callback(result)
                Constants.get(Auth.ClientIdKey, "").isEmpty() || Constants.get(Auth.ServiceIdKey, "").isEmpty() ->
                    callback(auth.getAuthConfigurationErrorResult("client_id and service_id are null or empty"))
                else -> auth.checkMaintenance(context, AuthInitializer(activity, context, callback))
            }
        }
    }
}
