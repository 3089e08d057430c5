/*
 * Implements a Provider that logs in through an external app, whose presence is checked with
 * StoveAppScheme, and through a gateway exchange of codes. login reuses a cached map when there is
 * one. Otherwise it stores a listener pair in the companion, ends as canceled when the app cannot
 * be resolved, and asks the gateway for a temporary code. stoveAppResult turns the result Intent's
 * return code into a Result and passes it to StoveAppResultDispatcher, which clears each stored
 * listener, calls it once, caches the map and posts the login outcome to the UI thread.
 */
package com.fenvozo.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONObject

open class StoveAppProvider : Provider {
    companion object {
        /**
         * These are held in the companion, so only one login can wait at a time; a later login
         * call replaces any earlier pending listener.
         */
        internal var loginListener: ((Result, Map<String, String>) -> Unit)? = null
        internal var mapListener: ((Map<String, String>) -> Unit)? = null
        const val StoveAppLoginRequestCode = 8001
        const val StoveAppScheme = "mlauncher://slogin?authorization="

        internal fun stoveAppResult(context: Context, data: Intent?) {
            stoveAppResultInternal(context, data, StoveAppResultDispatcher)
        }

        private fun stoveAppResultInternal(context: Context, data: Intent?, listener: (Result, Map<String, String>) -> Unit) {
            // A missing return_code (-1) and 1001 both mean cancel. 0 means success and carries
            // authcode, which is empty if absent. Any other code becomes a com.fenvozo.server error
            // with that code and return_message.
            val code = data?.getIntExtra("return_code", -1) ?: -1
            // a missing return code and 1001 are both reported as canceled
            if (code == -1 || code == 1001) {
                listener(Result.canceledResult, emptyMap())
            } else if (code == 0) {
                val stoveAppAuthCode = data?.getStringExtra("authcode") ?: ""
                val stoveAppInfo = mutableMapOf<String, String>()
                stoveAppInfo["authcode"] = stoveAppAuthCode
                listener(Result.successResult, stoveAppInfo)
            } else {
                val message = data?.getStringExtra("return_message") ?: ""
                val result = Result("com.fenvozo.server", code, message)
                listener(result, emptyMap())
            }
        }

        /**
         * Builds the same body as login, with authcode added and without key_hash, and sends it to
         * Gateway.validAuthCode, which reports through an AuthCodeCallback wrapping listener.
         */
        private fun fetchAuthCode(context: Context, authCode: String, listener: (Result, String) -> Unit) {
            val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
            val marketGameId = Constants.get("market_game_id", "")
            val locale = Localization.getLanguageString(context)
            val headers = Gateway.makeHeaders(context, language = locale)

            val json = JSONObject()
            json.putIgnoreException("device_id", Utils.getDeviceId(context))
            json.putIgnoreException("authcode", authCode)
            json.putIgnoreException("market_game_id", marketGameId)
            json.putIgnoreException("game_version", Utils.getAppVersion(context))
            Gateway.validAuthCode(gatewayUrl, headers, json, AuthCodeCallback(listener))
        }

        object StoveAppResultDispatcher : (Result, Map<String, String>) -> Unit {
            override fun invoke(result: Result, map: Map<String, String>) {
                // Each listener is set to null before it runs, so a second result finds nothing to
                // call. mapListener runs first and synchronously, so the provider's map is already
                // cached when the posted login task runs.
                mapListener?.let {
                    mapListener = null
                    it(map)
                }
                loginListener?.let {
                    loginListener = null
                    ThreadHelper.runOnUiThread(LoginUiTask(it, result, map))
                }
            }
        }

        // 스토어 앱 설치 여부 확인 (return: true = 설치됨)
        @JvmStatic
        fun isInstalled(context: Context): Boolean {
            // Returns true only when Utils.canStartActivity reports that a VIEW intent for
            // StoveAppScheme can be started.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(StoveAppScheme))
            return Utils.canStartActivity(context, intent)
        }
    }

    /**
     * Once a login has filled this map, later login calls return it at once with success and skip
     * the app and the gateway.
     */
    override var map: Map<String, String> = emptyMap()

    override val providerType: Int
        get() = 100

    override val providerCode: String
        get() = "SA"

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        val hasProviderInfo = map
        if (hasProviderInfo.isNotEmpty()) {
            listener(Result.successResult, map)
            return
        }
        loginListener = listener
        // The dispatcher calls this lambda with the map from the result Intent. On cancel or error
        // that map is empty, so the next login does not take the cached path.
        mapListener = { map ->
            this.map = map
        }

        val resultCallback = LoginResultCallback(listener)
        val context = activity.applicationContext
        val isInstalled = isInstalled(context)
        // An app that cannot be resolved ends the login as canceled, and no gateway request is
        // sent.
        if (isInstalled == false) {
            return resultCallback(Result.canceledResult, emptyMap());
        }

        val request = StoveAppAuthRequest(context, activity, resultCallback)
        val gatewayUrl = Constants.get("gateway_url", "https://api.gateway.example")
        val marketGameId = Constants.get("market_game_id", "")
        val locale = Localization.getLanguageString(context)
        val headers = Gateway.makeHeaders(context, language = locale)

        val json = JSONObject()
        json.putIgnoreException("device_id", Utils.getDeviceId(context))
        json.putIgnoreException("market_game_id", marketGameId)
        json.putIgnoreException("game_version", Utils.getAppVersion(context))
        json.putIgnoreException("key_hash", Constants.get("key_hash", ""))

        // The gateway's temporary-code response goes to TempCodeCallback, which is given the
        // request built above.
        Gateway.tempCode(gatewayUrl, headers, json, TempCodeCallback(request))
    }
}
