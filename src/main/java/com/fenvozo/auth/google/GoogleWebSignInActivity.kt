/*
 * Runs a browser-based OAuth authorization-code sign-in inside a WebView and reports one outcome
 * when the screen goes away. onCreate reads the client id and callback URL from the intent, builds
 * the authorization request and loads it, and the WebViewClient watches each page start for the
 * callback URL and pulls the code out of it. Every exit path, whether the close button, missing
 * parameters, back press or the intercepted redirect, writes the shared `callback` field, and
 * onDestroy invokes it once and then clears it. The window's status and navigation bars are hidden
 * again whenever the window gains focus, or when the bars reappear while the activity is resumed.
 */
package com.fenvozo.auth.google

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenvozo.auth.google.databinding.StoveAuthGoogleWebSignInBinding
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.util.Utils

internal class GoogleWebSignInActivity : Activity() {
    private val logTag = "GoogleWebSignInActivity"

    /**
     * Holds the single outcome to deliver; later assignments overwrite earlier ones, and only the
     * value present in onDestroy is invoked.
     */
    private var callback: (() -> Unit)? = null
    /**
     * Set only by finish(), so onDestroy can tell a deliberate close from a destruction that never
     * went through finish().
     */
    private var finished = false

    override fun finish() {
        super.finish()
        finished = true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()

        // Assigned after super, which normally finishes the activity; this still works because the
        // value is read later, in onDestroy.
        callback = BackPressedCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setContentView
        val binding = StoveAuthGoogleWebSignInBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // get client id and callback url
        val clientId = intent.getStringExtra("clientId").orEmpty()
        val callbackUrl = intent.getStringExtra("callbackUrl").orEmpty()
        Logger.trace(name = "$logTag.onCreate", data = mapOf("client_id" to clientId, "callback_url" to callbackUrl))

        // set onCloseClicked listener
        binding.closeButton.setOnClickListener {
            callback = CloseCallback
            finish()
        }

        // finish when client id or callback url is empty
        if (clientId.isEmpty() || callbackUrl.isEmpty()) {
            callback = MissingParamsCallback
            finish()
            return
        }

        // set webView settings
        with(binding.webView) {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    Logger.trace(name = "$logTag.onPageStarted", tags = logTagList(LogTag.WEBVIEW), data = mapOf("url" to url))

                    // Prefix match, so any query after the callback URL is accepted: with callback
                    // "X", a page start for "X?code=abc" yields code "abc" and CodeCallback, while
                    // "X?error=denied" yields NoCodeCallback.
                    if (url.startsWith(callbackUrl)) {
                        val code = Uri.parse(url).getQueryParameter("code")

                        if (code.isNullOrEmpty()) {
                            callback = NoCodeCallback
                        } else {
                            callback = CodeCallback(code)
                        }

                        // The redirect is caught when its page starts, so the activity closes
                        // without showing the callback page.
                        finish()
                    } else {
                        super.onPageStarted(view, url, favicon)
                    }

                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    // change title text
                    binding.titleText.text = binding.webView.title
                }
            }
        }

        // load url
        val encodedCallbackUrl = Utils.percentEncode(callbackUrl)
        // Requests only the email scope and an authorization code, and sends a state built from a
        // fixed prefix plus this app's package name.
        val url = "https://accounts.google.com/o/oauth2/v2/auth" +
                "?scope=email" +
                "&response_type=code" +
                "&state=stove-$packageName" +
                "&redirect_uri=$encodedCallbackUrl" +
                "&client_id=$clientId"
        Logger.trace(name = "$logTag.onCreate", data = mapOf("url" to url))
        binding.webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Destruction without finish() replaces any outcome set earlier, including a code.
        if (!finished) {
            callback = NotFinishedCallback
        }
        // The field is cleared before the call, so the outcome cannot be delivered twice.
        callback?.let {
            callback = null
            it()
        }
    }

    override fun onResume() {
        super.onResume()

        // log on view appear
        Logger.trace(LogLevel.INFO, name = logTag, tags = logTagList(LogTag.VIEW))

        // if immersive mode is finished, reapply
        window.decorView.setOnSystemUiVisibilityChangeListener {
            // A cleared fullscreen flag means the bars came back, so immersive mode is scheduled
            // again.
            if (it and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                @Suppress("Deprecation")
                scheduleImmersiveMode()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // apply immersive mode
        if (hasFocus) {
            scheduleImmersiveMode()
        }
    }

    @Suppress("Deprecation")
    private fun scheduleImmersiveMode() {
        window.decorView.apply {
            // Posting defers the flag change until the decor view has finished its current event
            // or layout pass.
            post {
                applyImmersiveFlags(this)
            }
        }
    }

    companion object {
        /**
         * Sticky immersive mode hides both bars, lets content lay out beneath them, and makes
         * swiped-in bars auto-hide again.
         */
        private fun applyImmersiveFlags(view: View) {
            @Suppress("Deprecation")
            view.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }
}
