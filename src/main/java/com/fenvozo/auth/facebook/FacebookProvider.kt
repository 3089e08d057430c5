/*
 * Exposes Facebook as a login provider. If the provider already holds a non-empty map, it answers
 * at once; otherwise it stores the listeners and opens FacebookLoginActivity. loginResult later
 * delivers the outcome to those listeners, and the companion also builds the server-error Result.
 */
package com.fenvozo.auth.facebook

import android.app.Activity
import android.content.Intent
import com.fenvozo.auth.Provider
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

class FacebookProvider : Provider {
    var permissions: List<String> = emptyList()
    override var map: Map<String, String> = emptyMap()

    override val providerCode: String
        get() = "FB"

    override val providerType: Int
        get() = 2

    override fun login(activity: Activity, listener: (result: Result, map: Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) {
            listener(Result.successResult, map)
        } else {
            // The listeners live in the companion, so a second login started before the first ends
            // replaces them.
            loginListener = listener
            mapListener = MapCallback(this)
            val intent = Intent(activity.applicationContext, FacebookLoginActivity::class.java)
            intent.putExtra("permissions", permissions.toTypedArray())
            activity.startActivity(intent)
        }
    }

    companion object {
        internal const val Domain = "com.fenvozo.auth.facebook"
        internal const val FacebookServerError = 30401

        private var loginListener: ((result: Result, map: Map<String, String>) -> Unit)? = null
        private var mapListener: ((map: Map<String, String>) -> Unit)? = null

        internal fun getFacebookServerError(message: String): Result {
            return Result(
                Domain,
                FacebookServerError,
                "FacebookServerError",
                mapOf("message" to message)
            )
        }

        /**
         * The map listener runs first, on the calling thread, and the login listener is then
         * posted to the UI thread. Each is cleared before use, so a result is delivered at most
         * once.
         */
        internal fun loginResult(result: Result, map: Map<String, String>) {
            mapListener?.let {
                mapListener = null
                it(map)
            }
            loginListener?.let {
                loginListener = null
                ThreadHelper.runOnUiThread(ResultRunnable(it, result, map))
            }
        }
    }
}
