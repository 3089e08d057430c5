/*
 * Logs in through an external app that is opened by a URL scheme, and caches the credential map it
 * returns. When the map is empty, login stores its listener and a map setter in companion fields,
 * checks that the scheme can be opened, then sends a temp-code request to the gateway along with
 * the app request object. The app's answer comes back later through stoveAppResult. That call
 * validates the returned auth code with the gateway, and ResultDispatcher then hands the map to
 * the stored setter and the result to the stored listener. Each stored callback is cleared when it
 * is used, so it fires once.
 */
package com.fenvozo.member.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenvozo.auth.AuthCodeCallback
import com.fenvozo.auth.StoveAppAuthRequest
import com.fenvozo.auth.TempCodeCallback
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import org.json.JSONObject

class StoveAppProvider : Provider {
    /**
     * Filled only through mapCallback; while it is non-empty, login reports success at once and
     * sends no gateway request.
     */
    override var map = emptyMap<String, String>()
    override val providerCode: String
        get() = "SA"
    override val providerType: Int
        get() = 100

    override fun login(activity: Activity, listener: (Result, Map<String, String>) -> Unit) {
        if (map.isNotEmpty()) {
            listener(Result.successResult, map)
            return
        }

        // These are companion fields because the answer arrives in a later, separate
        // stoveAppResult call. A second login before that answer replaces both, so only the latest
        // caller is notified.
        resultCallback = listener
        mapCallback = { map = it }

        val resultListener = LoginResultListener(listener)
        val context = activity.applicationContext

        // The cancel goes through resultListener, and resultCallback and mapCallback stay set.
        if (!isInstalled(context)) {
            resultListener(Result.canceledResult, emptyMap())
            return
        }

        val func = StoveAppAuthRequest(context, activity, resultListener, StoveAppScheme)
        // The defaults apply only when Constants has no value for the key.
        val (defaultUrl, defaultId) = "https://api.onstove.com" to ""
        val gatewayUrl = Constants["gateway_url", defaultUrl]
        val marketGameId = Constants["market_game_id", defaultId]

        val language = Localization.getLanguageString(context)
        val headers = Gateway.makeHeaders(context, language = language)

        val reqBody = JSONObject().apply {
            putIgnoreException(this, "device_id", Utils.getDeviceId(context))
            putIgnoreException(this, "market_game_id", marketGameId)
            putIgnoreException(this, "game_version", Utils.getAppVersion(context))
            // key_hash is sent only with the temp-code request; the auth-code validation body in
            // fetchAuthCode leaves it out.
            putIgnoreException(this, "key_hash", Constants["key_hash", defaultId])
        }
        Gateway.tempCode(gatewayUrl, headers, reqBody, TempCodeCallback(func))
    }

    companion object {
        const val StoveAppLoginRequestCode = 8001
        const val StoveAppScheme = "mstove://slogin?authorization="

        @JvmField
        internal var resultCallback : ((Result, Map<String, String>) -> Unit)? = null

        @JvmField
        internal var mapCallback : ((Map<String, String>) -> Unit)? = null

        @JvmStatic
        fun isInstalled(context: Context): Boolean =
            Utils.canStartActivity(context, Intent(Intent.ACTION_VIEW, Uri.parse(StoveAppScheme)))

        private fun fetchAuthCode(context: Context, code: String, listener: (Result, String) -> Unit) {
            val (defaultUrl, defaultId) = "https://api.onstove.com" to ""
            val gatewayUrl = Constants["gateway_url", defaultUrl]
            val marketGameId = Constants["market_game_id", defaultId]

            val language = Localization.getLanguageString(context)
            val headers = Gateway.makeHeaders(context, language = language)

            val reqBody = JSONObject().apply {
                putIgnoreException(this, "device_id",       Utils.getDeviceId(context))
                putIgnoreException(this, "authcode",        code)
                putIgnoreException(this, "market_game_id",  marketGameId)
                putIgnoreException(this, "game_version",    Utils.getAppVersion(context))
            }

            Gateway.validAuthCode(gatewayUrl, headers, reqBody, AuthCodeCallback(listener))
        }

        // 0 means success; a missing code (-1) or 1001 counts as a cancel, anything else is a server error
        private fun stoveAppResultInternal(context: Context, data: Intent?, listener: (Result, Map<String, String>) -> Unit) {
            // A null Intent and a missing extra both give -1, so either case ends as a cancel.
            val returnCode = data?.getIntExtra("return_code", -1) ?: -1
            if (returnCode == -1 || returnCode == 1001) {
                listener(Result.canceledResult, emptyMap())
                return
            }

            if (returnCode != 0) {
                val returnMessage = data?.getStringExtra("return_message") ?: ""
                // For example, return_code 5 with return_message "x" becomes
                // Result("com.fenvozo.server", 5, "x").
                listener(Result("com.fenvozo.server", returnCode, returnMessage), emptyMap())
                return
            }

            // An absent authcode extra is still sent, as an empty string, rather than ending the
            // flow here.
            fetchAuthCode(
                context,
                data?.getStringExtra("authcode") ?: "",
                AuthResultCallback(listener)
            )
        }

        internal fun stoveAppResult(context: Context, data: Intent?) {
            stoveAppResultInternal(context, data, ResultDispatcher)
        }

        private object ResultDispatcher : (Result, Map<String, String>) -> Unit {
            override fun invoke(result: Result, map: Map<String, String>) {
                // The callback is copied to a local before the field is cleared, so the setter
                // runs at most once per login. It runs on the calling thread before the listener
                // is posted, which means the provider's map is already set when the listener sees
                // the result.
                val mc = mapCallback
                if (mc != null) {
                    mapCallback = null
                    mc(map)
                }

                resultCallback?.let { rc ->
                    resultCallback = null
                    // Only the listener is moved to the UI thread.
                    ThreadHelper.runOnUiThread { rc(result, map) }
                }
            }
        }
    }
}
