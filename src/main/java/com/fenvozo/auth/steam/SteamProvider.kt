/*
 * Starts SteamLoginActivity with the configured login and callback URLs, then waits for it to
 * report through the companion's loginListener. A non-empty map returns success without opening
 * the screen. A successful report stores the map for later calls, and the listener always runs on
 * the UI thread.
 */
package com.fenvozo.auth.steam

import android.app.Activity
import android.content.Intent
import com.fenvozo.auth.Provider
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

/**
 * Steam sign-in through Steam's OpenID login page (setting steam_login_url) in SteamLoginActivity:
 * the page returns to steam_login_callback_url with the person's claimed id, whose last part is the
 * Steam id.
 */
class SteamProvider : Provider {
    override var map: Map<String, String> = emptyMap()

    override val providerCode: String
        get() = "STEAM"

    override val providerType: Int
        get() = 14

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) return listener(Result.successResult, map)
        // Starting a second login before the first one reports replaces this listener, so only the
        // newest caller hears the result.
        loginListener = { result, loginMap ->
            if (result.isSuccessful) map = loginMap
            ThreadHelper.runOnUiThread { listener(result, loginMap) }
        }
        val intent = Intent(activity.applicationContext, SteamLoginActivity::class.java)
        intent.putExtra("loginUrl", Constants.get("steam_login_url", ""))
        intent.putExtra("callbackUrl", Constants.get("steam_login_callback_url", ""))
        activity.startActivity(intent)
    }

    companion object {
        private var loginListener: ((Result, Map<String, String>) -> Unit)? = null

        internal fun loginResult(result: Result, map: Map<String, String>) {
            loginListener?.let {
                // The listener is cleared before it runs, so a repeated report does nothing.
                loginListener = null
                it(result, map)
            }
        }
    }
}
