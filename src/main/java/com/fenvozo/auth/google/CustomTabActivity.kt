/*
 * Runs a Google authorization-code request in a custom tab and reads the redirect that comes back.
 * An instance started with clientId and callbackUrl builds the request URL with a fresh state and
 * opens it. An instance started by a VIEW intent with data checks the error and state, stores a
 * result callback and finishes. Because sentState is kept in the companion, the redirect's
 * instance can check it against the launching one. The result callback runs once, from onDestroy.
 */
package com.fenvozo.auth.google

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.util.Utils
import java.util.UUID

internal class CustomTabActivity : Activity() {
    private val tag = "CustomTabActivity"
    private var resultCallback: (() -> Unit)? = null
    /**
     * This is set in onStop, so an onResume after the custom tab covered the activity means the
     * user came back without a redirect.
     */
    private var stopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val clientId = intent.getStringExtra("clientId") ?: ""
        val callbackUrl = intent.getStringExtra("callbackUrl") ?: ""
        val action = intent.action
        val data = intent.data

        Logger.trace(
            level = LogLevel.DEBUG,
            name = "$tag.onCreate",
            data = mapOf(
                "client_id" to clientId,
                "callback_url" to callbackUrl,
                "action" to action,
                "data" to data
            )
        )

        if (action != null && data != null) {
            if (action == "android.intent.action.VIEW") {
                val error = data.getQueryParameter("error")
                // A redirect without the state of the request that this app sent is an error.
                if (error.isNullOrEmpty() && data.getQueryParameter("state") == sentState) {
                    val code = data.getQueryParameter("code")
                    if (code.isNullOrEmpty()) {
                        resultCallback = MissingCodeResult
                    } else {
                        resultCallback = CodeResult(code)
                    }
                } else {
                    resultCallback = ErrorResult
                }

                finish()
            }
        } else if (clientId.isNotEmpty() && callbackUrl.isNotEmpty()) {
            val intent = CustomTabsIntent.Builder().build()
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // When getCustomTabsPackage returns null, no package is set and the tab goes to
            // whichever browser handles the intent.
            GoogleProvider.getCustomTabsPackage(applicationContext)?.let {
                intent.intent.setPackage(it)
            }

            // The callback URL is percent-encoded because it is passed as a query value.
            val encodedCallbackUrl = Utils.percentEncode(callbackUrl)
            sentState = "stove-$packageName-${UUID.randomUUID()}"
            val url = "https://accounts.google.com/o/oauth2/v2/auth?scope=email&response_type=code&state=$sentState&redirect_uri=$encodedCallbackUrl&client_id=$clientId"

            Logger.trace(
                level = LogLevel.DEBUG,
                name = "$tag.onCreate",
                data = mapOf("url" to url)
            )

            intent.launchUrl(this, Uri.parse(url))
        } else {
            // The intent carries neither a redirect nor both clientId and callbackUrl, so the
            // activity closes with no result.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        resultCallback?.let {
            // The callback is cleared first, so the result is reported once even if onDestroy runs
            // again.
            resultCallback = null
            it()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back in front after the custom tab was left without a redirect
        if (stopped) {
            resultCallback = BrowserClosedResult
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    companion object {
        /** The state sent with the last authorization request; a new one each request. */
        private var sentState = UUID.randomUUID().toString()
    }
}
