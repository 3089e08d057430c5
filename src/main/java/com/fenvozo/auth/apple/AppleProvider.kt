package com.fenvozo.auth.apple

import android.app.Activity
import android.content.Intent
import com.fenvozo.auth.Provider
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

/**
 * Sign in with Apple through the web: AppleLoginActivity loads the login page (setting
 * apple_login_url) and takes the result when the page reaches the callback URL
 * (apple_login_callback_url). A successful login keeps its map, so later logins need no UI.
 */
class AppleProvider : Provider {
    override var map: Map<String, String> = emptyMap()

    override val providerCode: String
        get() = "APPLE"

    override val providerType: Int
        get() = 12

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) return listener(Result.successResult, map)
        loginListener = listener
        mapListener = { map = it }
        val intent = Intent(activity.applicationContext, AppleLoginActivity::class.java)
        intent.putExtra("login_url_key", Constants.get("apple_login_url", ""))
        intent.putExtra("login_callback_url_key", Constants.get("apple_login_callback_url", ""))
        activity.startActivity(intent)
    }

    companion object {
        internal const val Domain = "com.fenvozo.auth.apple"
        internal const val AppleServerError = 30501

        private var loginListener: ((Result, Map<String, String>) -> Unit)? = null
        private var mapListener: ((Map<String, String>) -> Unit)? = null

        /** Each listener runs at most once; the caller's on the UI thread. */
        internal fun loginResult(result: Result, map: Map<String, String>) {
            if (result.isSuccessful) mapListener?.invoke(map)
            mapListener = null
            loginListener?.let {
                loginListener = null
                ThreadHelper.runOnUiThread { it(result, map) }
            }
        }
    }
}
