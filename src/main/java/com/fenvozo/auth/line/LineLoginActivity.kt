/*
 * Runs the LINE SDK login from a short-lived activity and hands the outcome to handlers kept on
 * LineLoggedInActivity. onCreate reads channelId and scopes from the intent, always includes
 * PROFILE, and starts the SDK login screen. onActivityResult turns success, cancel and any other
 * code into a pendingAction and finishes. That action runs only in onDestroy, after the activity
 * is gone. For each outcome the shared callback is used when set; otherwise the outcome-specific
 * handler runs, because the elvis only applies when callback is null.
 */
package com.fenvozo.auth.line

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationConfig
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result

class LineLoginActivity : Activity() {
    companion object {
        /**
         * It is passed to startActivityForResult, but onActivityResult does not compare it and
         * parses whatever result arrives.
         */
        private const val REQUEST_CODE = 3070
    }

    private val TAG = "LineLoginActivity"

    private var channelId: String = ""

    private var pendingAction: (()->Unit)? = null
    /**
     * It is set only by the finish override; onDestroy uses it to tell a finish requested here
     * from any other destruction.
     */
    private var finishCalled = false

    override fun finish() {
        super.finish()
        finishCalled = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A missing profile or token below becomes an empty string rather than a failure.
        val result = LineLoginApi.getLoginResultFromIntent(data)
        Logger.trace(name = "$TAG.onActivityResult", data = mapOf("login_result" to result.responseCode.toString()))
        when (result.responseCode) {

            LineApiResponseCode.SUCCESS -> {
                // Login successful
                val userId = result.lineProfile?.userId ?: ""
                val token = result.lineIdToken?.rawString ?: ""

                Logger.trace(name = "$TAG.onActivityResult", data = mapOf("user_id" to userId, "token" to token))
                // The LINE user id fills both user_id and password, and channelId is what onCreate
                // read from the intent.
                val loginInfo = mapOf("user_id" to userId, "password" to userId, "token" to token, "sns_client_id" to channelId)
                // The handler is stored, not called, so it runs from onDestroy once finish has
                // taken effect.
                pendingAction = {
                    LineLoggedInActivity.callback?.invoke(Result.successResult, loginInfo)
                            ?: LineLoggedInActivity.successCallback?.invoke(loginInfo)
                }
                finish()
            }
            LineApiResponseCode.CANCEL -> {
                // Login canceled
                pendingAction = {
                    LineLoggedInActivity.callback?.invoke(Result.failureResult.copy(errorMessage = "Login request canceled by user."), mapOf())
                            ?: LineLoggedInActivity.cancelCallback?.invoke()
                }
                finish()
            }
            else -> {
                // Login request failed
                pendingAction = {
                    LineLoggedInActivity.callback?.invoke(Result.failureResult.copy(errorMessage = result.errorData.toString()), mapOf())
                            ?: LineLoggedInActivity.failureCallback?.invoke(result.errorData)
                }
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves an empty channel id, which still goes to the SDK config.
        channelId = intent.getStringExtra("channelId") ?: ""
        val scopes = intent.getStringArrayExtra("scopes") ?: emptyArray()
        val lineScopes = ArrayList<Scope>()
        lineScopes.add(Scope.PROFILE)
        scopes.forEach {
            // Scope names that findScope does not recognize are dropped, and PROFILE is requested
            // in any case.
            Scope.findScope(it)?.let { lineScopes.add(it) }
        }
        Logger.trace(name = "$TAG.onCreate", data = mapOf("channel_id" to channelId, "scopes" to lineScopes))
        val lineAuthenticationConfig = LineAuthenticationConfig.Builder(channelId).build()

        val lineAuthenticationParams = LineAuthenticationParams.Builder()
            .scopes(lineScopes)
            .uiLocale(Localization.getLanguageLocale(applicationContext))
            .build()
        startActivityForResult(LineLoginApi.getLoginIntent(applicationContext, lineAuthenticationConfig, lineAuthenticationParams), REQUEST_CODE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the activity is destroyed without finish having been called here, any stored action
        // is replaced by a cancel-style failure.
        if (!finishCalled) {
            pendingAction = {
                LineLoggedInActivity.callback?.invoke(Result.failureResult.copy(errorMessage = "cancel login request"), mapOf())
                        ?: LineLoggedInActivity.destroyCallback?.invoke()
            }
        }

        pendingAction?.apply {
            // The field is cleared before the call, so the stored action runs at most once.
            pendingAction = null
            invoke()
        }
    }
}
