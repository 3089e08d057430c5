/*
 * Signs a user in with Google and hands the result to a caller-supplied listener. A login first
 * reuses the map from an earlier successful callback. Otherwise it starts the native sign-in
 * activity when Google Play services is available, or a browser OAuth flow through Custom Tabs or
 * a fallback web activity. The OAuth client credentials and both listeners live in
 * companion-object state that login fills before starting any activity. The launched activities
 * later report through loginResult or callback, which clear each listener before invoking it.
 */
package com.fenvozo.auth.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.fenvozo.auth.Provider
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils

internal class GoogleProvider : Provider {
    override val providerType: Int
        get() = 9

    override val providerCode: String
        get() = "GP"

    override var map: Map<String, String> = mapOf()

    override fun login(activity: Activity, listener: (result: Result, map: Map<String, String>) -> Unit) {
        // A non-empty map is present only after mapListener stored one from an earlier callback;
        // failures pass an empty map, so they never short-circuit a later login.
        if (map.isEmpty() == false) {
            listener(Result.successResult, map)
            return
        }

        val context = activity.applicationContext

        val api = GoogleApiAvailability.getInstance()
        val resultCode = api.isGooglePlayServicesAvailable(context)
        // Google Play services available: native sign-in, otherwise the web OAuth flow below
        if (resultCode == ConnectionResult.SUCCESS) {
            // Both listeners are stored before the activity starts, because the activity reports
            // only through the companion callback, not back to this instance.
            loginListener = listener
            mapListener = { this.map = it }

            // The activity is started from a posted UI-thread task, so login returns before the
            // sign-in screen appears.
            ThreadHelper.runOnUiThread {
                val intent = Intent(activity, GoogleSignInActivity::class.java)
                activity.startActivity(intent)
            }
            return
        }

        // Missing meta-data becomes an empty string, which the check below turns into the config
        // error result.
        val webClientId = Utils.getStringFromMetaData(context, WebClientIdKey) ?: ""
        clientId = webClientId

        val webClientSecret = Utils.getStringFromMetaData(context, WebClientSecretKey) ?: ""
        clientSecret = webClientSecret

        // The secret is logged only as a mask or as empty, so the trace shows whether it is set
        // without its value.
        Logger.trace(name = TAG + ".login", data = mapOf("client_id" to clientId, "client_secret" to if (clientSecret.isEmpty()) "" else "****"))

        if (clientId.isEmpty() || clientSecret.isEmpty()) {
            listener(googleConfigErrorResult, mapOf())
            return
        }

        loginListener = listener
        mapListener = { this.map = it }

        // Custom Tabs is tried first; a null package or a failed start falls through to the
        // default-browser activity below.
        val packageName = getCustomTabsPackage(context)
        if (packageName != null) {
            val intent = Intent(activity.applicationContext, CustomTabActivity::class.java)
            intent.putExtra(ClientIdKey, clientId)
            intent.putExtra(CallbackUrlKey, callbackURL())
            browserType = "CustomTabs"

            val startResult = Utils.startActivityIfPossible(activity, intent)
            if (startResult == true) {
                return
            }
        }

        val intent = Intent(activity.applicationContext, GoogleWebSignInActivity::class.java)
        intent.putExtra(ClientIdKey, clientId)
        intent.putExtra(CallbackUrlKey, callbackURL())
        browserType = "DefaultBrowser"

        activity.startActivity(intent)
    }

    companion object {
        const val Domain = "com.fenvozo.auth.google"
        const val TAG = "GoogleProvider"

        const val GoogleConfigError = 30301
        const val GoogleServerError = 30302

        const val RequestCodeSignIn = 3030

        const val WebClientIdKey = Domain + ".web_client_id"
        const val WebClientSecretKey = Domain + ".web_client_secret"

        const val ClientIdKey = "clientId"
        const val CallbackUrlKey = "callbackUrl"

        const val GoogleWebSignInUrl = "https://accounts.google.com/o/oauth2/v2/auth"

        const val GoogleServerUrl = "https://oauth2.googleapis.com/token"

        private val configErrorResult = lazy {
            val message = ""

            Result(
                domain = Domain,
                code = GoogleConfigError,
                message = message,
                userInformationMap = mapOf()
            )
        }

        /**
         * The credentials are kept here so that loginResult, running after the browser activity
         * returns, can use them in the token exchange.
         */
        private var clientId = ""
        private var clientSecret = ""

        /**
         * These are single slots, so a second login started before the first finishes replaces the
         * earlier listeners.
         */
        private var loginListener: ((result: Result, map: Map<String, String>) -> Unit)? = null

        private var mapListener: ((map: Map<String, String>) -> Unit)? = null

        private var browserType: String? = null

        /**
         * Returns the lone Custom Tabs service unless its package or process name matches the
         * excluded browser name. With several services, it returns the first one whose package is
         * in the fixed set. For example, two services outside the set give null, and the caller
         * then uses the web activity.
         */
        internal fun getCustomTabsPackage(context: Context): String? {
            val browserPackages = arrayOf("com.android.chrome", "com.chrome.beta", "com.chrome.dev")
            val browserPackagesSet = browserPackages.toHashSet()

            val intent = Intent("android.support.customtabs.action.CustomTabsService")

            val resolveInfoList = context.packageManager.queryIntentServices(intent, 0)
            Logger.trace(name = TAG + ".getCustomTabsPackage", data = mapOf("resolve_info_list" to resolveInfoList))

            if (resolveInfoList.size == 1) {
                Logger.trace(name = TAG + ".getCustomTabsPackage", data = mapOf("package_name" to resolveInfoList.first().serviceInfo.packageName))
                if (resolveInfoList.first().serviceInfo.packageName.contains("firefox") == true || resolveInfoList.first().serviceInfo.processName.contains("firefox")) return null
                return resolveInfoList.first().serviceInfo.packageName
            }

            for (resolveInfo in resolveInfoList) {
                val serviceInfo = resolveInfo.serviceInfo
                if (serviceInfo != null && browserPackagesSet.contains(serviceInfo.packageName)) {
                    return serviceInfo.packageName
                }
            }
            return null
        }

        internal fun callback(result: Result, map: Map<String, String>) {
            // The map listener runs synchronously, before the login listener is posted to the UI
            // thread, so the provider map is already updated when the caller's listener runs.
            mapListener?.let { listener ->
                mapListener = null
                listener.invoke(map)
            }

            loginListener?.let { listener ->
                loginListener = null
                ThreadHelper.runOnUiThread {
                    listener.invoke(result, map)
                }
            }
        }

        /**
         * Unknown or missing environment values fall into the else branch and get the live
         * redirect.
         */
        private fun callbackURL(): String {
            val environment = Constants.get("environment", "live")

            return when (environment) {
                "dev" -> "https://m-member-dev.member-platform.example/google/redirect"
                "qa" -> "https://m-member-qa.member-platform.example/google/redirect"
                "qa2" -> "https://m-member-qa2.member-platform.example/google/redirect"
                "sandbox" -> "https://m-member.sandbox-platform.example/google/redirect"
                else -> "https://m-member.member-platform.example/google/redirect"
            }
        }

        internal val googleConfigErrorResult: Result get() = configErrorResult.value

        internal fun getGoogleServerErrorResult(statusCode: Int, description: String = "", message: String = "") =
            Result(
                domain = Domain,
                code = GoogleServerError,
                message = message,
                userInformationMap = mapOf(
                    "statusCode" to statusCode.toString(),
                    "description" to description
                )
            )

        internal fun loginResult(result: Result, map: Map<String, String>) {
            Logger.trace(name = TAG + ".loginResult", data = mapOf("result" to result.toJSONObject(), "login_result_map" to map))

            // A non-empty authorization code is exchanged for tokens, and the exchange result, not
            // the incoming one, goes to callback. The redirect URI comes from callbackURL, like
            // the one sent to the browser activity. The token URL can be overridden by the
            // google_token_url constant.
            val code = map["code"] ?: ""
            if (code.isNotEmpty()) {
                val callbackUrl = callbackURL()

                GoogleWebSignInRequest.accessToken(
                    url = Constants.get("google_token_url", GoogleServerUrl),
                    clientId = clientId,
                    clientSecret = clientSecret,
                    authorizationCode = code,
                    redirectUri = callbackUrl,
                    listener = { tokenResult, tokenMap -> callback(tokenResult, tokenMap) }
                )
                return
            }
            // Without a code, the incoming result and map are forwarded unchanged.
            callback(result, map)
        }
    }
}
