/*
 * Runs the native Google Sign-In flow in its own activity and reports the outcome to
 * GoogleProvider.callback. Each exit path stores a closure in onFinishCallback and calls finish().
 * The closure runs in onDestroy, so the provider hears the result only once the activity is being
 * torn down. If the activity is destroyed without finish(), onDestroy reports cancellation instead
 * of any stored result.
 */
package com.fenvozo.auth.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

class GoogleSignInActivity : Activity() {
    private val TAG = "GoogleSignInActivity"

    private var onFinishCallback: (() -> Unit)? = null
    private var isFinished = false

    /**
     * The base context is replaced with the one from Localization, so getString here uses that
     * configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        val context = Localization.createConfigurationContext(newBase)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = applicationContext

        val applicationInfo = context.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA)
        val metaData = applicationInfo.metaData
        // The web client id from manifest meta-data is the server client id passed to
        // requestIdToken; null or empty ends the flow with the config error.
        val clientId = metaData?.getString(GoogleProvider.WebClientIdKey)

        if (clientId == null || clientId.isEmpty()) {
            val result = GoogleProvider.googleConfigErrorResult
            Logger.trace(LogLevel.ERROR, TAG + ".onCreate", data = mapOf("result" to result.toJSONObject()))

            onFinishCallback = { GoogleProvider.callback(result, mapOf()) }

            finish()

            return
        }

        val api = GoogleApiAvailability.getInstance()
        val resultCode = api.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            // A system notification is posted for the Play services problem, and the provider gets
            // a server error built from resultCode, its error string and a localized message.
            api.showErrorNotification(application, resultCode)

            onFinishCallback = {
                val message = getGooglePlayServiceErrorMessage(resultCode)
                val result = GoogleProvider.getGoogleServerErrorResult(resultCode, description = api.getErrorString(resultCode), message = message)
                GoogleProvider.callback(result, mapOf())
            }

            finish()
            return
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .requestId()
            .build()
        val googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Sign out first so that the account chooser is always shown
        googleSignInClient.signOut().addOnCompleteListener {
            // The request code lets onActivityResult recognise this sign-in result.
            startActivityForResult(googleSignInClient.signInIntent, GoogleProvider.RequestCodeSignIn)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // isFinished is set only in finish(), so a destruction without finish() overwrites any
        // pending closure with a canceled result.
        if (isFinished == false) {
            onFinishCallback = { GoogleProvider.callback(Result.canceledResult, mapOf()) }
        }

        // The closure is cleared before it is invoked, so it runs once.
        onFinishCallback?.let { callback ->
            onFinishCallback = null
            callback.invoke()
        }
    }

    override fun finish() {
        super.finish()

        isFinished = true
    }

    override fun onResume() {
        super.onResume()

        Logger.trace(LogLevel.INFO, TAG, logTagList(LogTag.VIEW))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == GoogleProvider.RequestCodeSignIn) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)

            try {
                val account = task.getResult(ApiException::class.java)
                handleSignInAccount(account)
            } catch (e: ApiException) {
                Logger.trace(LogLevel.ERROR, TAG + ".handleSignInResult", exception = e)

                val statusCode = e.statusCode
                val message = getString(R.string.stove_auth_google_play_service_disabled)

                // CommonStatusCodes.CANCELED and status 12501 are reported as cancellation. Any
                // other status becomes a server error carrying the play-service-disabled message.
                if (statusCode == CommonStatusCodes.CANCELED || statusCode == 12501) {
                    onFinishCallback = { GoogleProvider.callback(Result.canceledResult, mapOf()) }
                } else {
                    onFinishCallback = { GoogleProvider.callback(GoogleProvider.getGoogleServerErrorResult(statusCode, message = message), mapOf()) }
                }
                finish()
            }
        }
    }

    /**
     * SERVICE_MISSING and SERVICE_VERSION_UPDATE_REQUIRED share one message, and codes not listed
     * fall back to the disabled message.
     */
    private fun getGooglePlayServiceErrorMessage(errorCode: Int): String {
        return when (errorCode) {
            ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                getString(R.string.stove_auth_google_play_service_missing_or_version_update_required)
            }
            ConnectionResult.SERVICE_DISABLED -> {
                getString(R.string.stove_auth_google_play_service_disabled)
            }
            ConnectionResult.SERVICE_INVALID -> {
                getString(R.string.stove_auth_google_play_service_invalid)
            }
            ConnectionResult.SERVICE_UPDATING -> {
                getString(R.string.stove_auth_google_play_service_updating)
            }
            else -> {
                getString(R.string.stove_auth_google_play_service_disabled)
            }
        }
    }

    /**
     * The email fills both user_id and password, and the id token fills token. A null account or
     * null fields still yield a success result, possibly with an empty map, which the provider
     * keeps as empty, so the next login does not short-circuit.
     */
    private fun handleSignInAccount(account: GoogleSignInAccount?) {
        val map = mutableMapOf<String, String>()

        if (account != null) {
            val email = account.email
            if (email != null) {
                map["user_id"] = email
                map["password"] = email
            }

            val idToken = account.idToken
            if (idToken != null) {
                map["token"] = idToken
            }
        }

        onFinishCallback = { GoogleProvider.callback(Result.successResult, map) }
        finish()
    }
}
