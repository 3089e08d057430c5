package com.fenvozo.push.firebase

import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import com.fenvozo.push.PushSettings

/** Saves the signed-in account's push settings; the platform answers the settings it keeps. */
internal class UpdatePushSettingsTask(
    private val settings: PushSettings,
    private val completion: (Result, PushSettings?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val url = Constants.get("gateway_url", "https://api.gateway.example")
        Gateway.updatePushSettings(url, Auth.getAccessToken()?.token, settings, completion)
    }
}
