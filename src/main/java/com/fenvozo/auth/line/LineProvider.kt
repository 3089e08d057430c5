/*
 * Signs in with LINE, and a provider whose map is not empty reports success at once. Otherwise it
 * installs callbacks on the shared LineLoggedInActivity object and starts LineLoginActivity.
 * Whichever callback runs goes through report, which first clears every callback, stores the map
 * only on success and then posts the listener to the UI thread.
 */
package com.fenvozo.auth.line

import android.app.Activity
import android.content.Intent
import com.fenvozo.auth.Provider
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

/**
 * LINE login: LineLoginActivity runs the LINE SDK's login for the channel (setting
 * line_channel_id) and reports through LineLoggedInActivity's callbacks.
 */
class LineProvider : Provider {
    override var map: Map<String, String> = emptyMap()

    override val providerCode: String
        get() = "LINE"

    override val providerType: Int
        get() = 13

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) return listener(Result.successResult, map)
        val report: (Result, Map<String, String>) -> Unit = { result, loginMap ->
            LineLoggedInActivity.clear()
            if (result.isSuccessful) map = loginMap
            ThreadHelper.runOnUiThread { listener(result, loginMap) }
        }
        LineLoggedInActivity.successCallback = { report(Result.successResult, it) }
        LineLoggedInActivity.cancelCallback = { report(Result.canceledResult, mapOf()) }
        // Cancelling and destroying the screen both end as a cancel with an empty map.
        LineLoggedInActivity.destroyCallback = { report(Result.canceledResult, mapOf()) }
        // The LINE error reaches the caller only as the text in errorMessage.
        LineLoggedInActivity.failureCallback = { report(Result.failureResult.copy(errorMessage = it.toString()), mapOf()) }
        val intent = Intent(activity.applicationContext, LineLoginActivity::class.java)
        intent.putExtra("channelId", Constants.get("line_channel_id", ""))
        intent.putExtra("scopes", arrayOf("openid"))
        activity.startActivity(intent)
    }
}
