/*
 * Shows a WebView that loads the login URL from the intent and waits for the page to answer
 * through a JavaScript bridge. When the page reaches the callback URL, the activity calls a script
 * on it. The bridge's "close" message then either yields a user ID from the ID token or selects a
 * cancel or error outcome. Each exit only sets finishCallback, and onDestroy runs it once, so the
 * outcome is delivered as the activity is destroyed. The window is kept in immersive full-screen
 * mode whenever it has focus or the system bars reappear.
 */
package com.fenvozo.auth.apple

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenvozo.auth.apple.databinding.StoveAuthAppleLoginBinding
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.logTagList
import org.json.JSONObject

// Activity for apple login by web login flow
class AppleLoginActivity : Activity() {
    private val tag: String = "AppleLoginActivity"


    /**
     * Assigned only at the end of onCreate. The page callbacks reach the progress view through
     * this nullable field.
     */
    private var binding: StoveAuthAppleLoginBinding? = null

    /**
     * Holds the outcome to deliver. A later assignment replaces an earlier one, and only onDestroy
     * runs it.
     */
    private var finishCallback: (() -> Unit)? = null
    /**
     * Set by finish(). If it is still false in onDestroy, the outcome becomes DestroyedCallback.
     */
    private var finished = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = StoveAuthAppleLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val loginUrl = intent.getStringExtra("login_url_key") ?: ""
        val loginCallbackUrl = intent.getStringExtra("login_callback_url_key") ?: ""

        binding.closeButton.setOnClickListener(::onCloseClicked)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.addJavascriptInterface(JavaScriptInterface { callback, data ->
            if (callback == "close" && data != null) {
                JSONObject(data).let {
                    val code = it.optString("code")
                    val state = it.optString("state")
                    val idToken = it.optString("id_token")
                    // Success needs both code and state. optString returns "" for a missing key,
                    // so if either is absent the message goes to the error branch.
                    if (code.isNotEmpty() && state.isNotEmpty()) {
                        // The second dot-separated segment of the ID token is Base64-decoded as
                        // JSON, and its "sub" value becomes the user ID. The raw segment is passed
                        // along too.
                        val payload = idToken.split(".")[1]
                        val userID = payload
                            .let { base64Data ->
                                Base64.decode(base64Data, Base64.URL_SAFE)
                            }
                            .let { jsonBytes ->
                                String(jsonBytes)
                            }
                            .let { json ->
                                JSONObject(json)
                            }
                            .let { json ->
                                json.optString("sub")
                            }
                        finishCallback = AppleLoginSuccess(userID, payload)
                        finish()
                    } else {
                        // Only user_cancelled_authorize maps to cancel. Any other value, including
                        // an empty one, becomes an error.
                        when(val error = it.optString("error")) {
                            "user_cancelled_authorize" -> finishCallback = CancelledCallback
                            else -> finishCallback = ErrorCallback(error)
                        }
                        finish()
                    }
                }
            }
        }, "_StoveJSBridge")
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                Logger.trace(LogLevel.DEBUG, "$tag.onPageStarted", data = mapOf("url" to url))

                this@AppleLoginActivity.binding?.progress?.root?.visibility = View.VISIBLE

                // Reaching the callback URL asks the page for its result, which comes back through
                // the bridge's close message.
                when(url) {
                    loginCallbackUrl -> {
                        view.evaluateJavascript("javascript:getAppleIdResult()", null)
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                Logger.trace(LogLevel.DEBUG, "$tag.onCreated", logTagList("onPageFinished"), mapOf("url" to url))

                this@AppleLoginActivity.binding?.progress?.root?.visibility = View.GONE
            }
        }
        this.binding = binding

        binding.webView.loadUrl(loginUrl)
    }

    override fun finish() {
        super.finish()

        finished = true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()

        // The default back handling finishes the activity first. This then overrides any outcome
        // that was set earlier.
        finishCallback = BackPressedCallback
    }

    override fun onDestroy() {
        super.onDestroy()

        if (!finished) {
            finishCallback = DestroyedCallback
        }

        // The field is cleared before the call, so the outcome runs at most once.
        finishCallback?.let {
            finishCallback = null

            it()
        }
    }

    override fun onResume() {
        super.onResume()

        window.decorView.setOnSystemUiVisibilityChangeListener(::onSystemUiChanged)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    private fun enterImmersiveMode() {
        window.decorView.let {
            // Posting delays the flag change until the decor view handles its next queued message.
            it.post {
                applyImmersiveFlags(it)
            }
        }
    }

    private fun applyImmersiveFlags(view: View) {
        view.systemUiVisibility = (  View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun onCloseClicked(view: View) {
        finishCallback = CloseCallback

        finish()
    }

    private fun onSystemUiChanged(flags: Int) {
        // When the fullscreen flag has been cleared, meaning the system bars came back, immersive
        // mode is applied again.
        if ((flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            enterImmersiveMode()
        }
    }
}
