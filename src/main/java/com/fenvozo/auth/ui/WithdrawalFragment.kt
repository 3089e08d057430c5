/*
 * Shows a withdrawal web page in a fragment and reports how it was closed. The binding's main
 * WebView gets JavaScript, DOM storage, multiple-window support, a script bridge and custom chrome
 * and view clients, then loads a URL read from Constants. Extra WebViews are layered on top
 * through push and pop, which keep the container and webViewStack in step. Lifecycle callbacks
 * pause, resume or destroy the topmost stacked WebView, falling back to the main one. File chooser
 * results return through the activity result launcher to the pending filePathCallback.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.databinding.StoveAuthUiCommonWebViewBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.net.URISyntaxException
import java.util.Stack
import org.json.JSONObject

class WithdrawalFragment : Fragment(), FragmentBackListener {

    private val logTag = "WithdrawalFragment"

    /**
     * WebViews stacked above the main one; the last element is the topmost and receives pause and
     * resume calls. It is cleared in onViewCreated and drained in onDestroyView.
     */
    val webViewStack = Stack<WebView>()

    private var binding: StoveAuthUiCommonWebViewBinding? = null

    /**
     * Pending file chooser callback, set from outside this class; the result handler consumes it
     * once and then nulls it.
     */
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Keeps the view event to one per fragment instance, even though onViewCreated runs again
     * after the detach and attach in onConfigurationChanged.
     */
    private var viewTracked: Boolean = false

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    private val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val resultCode = result.resultCode
            val intent = result.data
            Logger.trace(
                name = "$logTag.registerForActivityResult",
                data = mapOf(
                    "result_code" to result.resultCode,
                    "intent" to intent,
                )
            )
            // No pending chooser means the result is ignored.
            val filePathCallback = filePathCallback ?: return@registerForActivityResult
            // Cleared before delivery so a later result cannot reach the same callback a second
            // time.
            this.filePathCallback = null
            // A non-OK result delivers null, which the WebView treats as a cancelled chooser.
            val uris = if (result.resultCode == Activity.RESULT_OK) {
                val clipData = intent?.clipData
                // With several files picked, ClipData holds them all, so three items become an
                // array of three URIs. Otherwise parseResult pulls the single data URI from the
                // intent.
                if (clipData != null) {
                    (0 until clipData.itemCount).flatMap {
                        listOf(clipData.getItemAt(it).uri)
                    }.toTypedArray()
                } else {
                    WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                }
            } else {
                null
            }
            filePathCallback.onReceiveValue(uris)
        }

    val startActivityForResult: ActivityResultLauncher<Intent>
        get() = activityResultLauncher

    var listener: ((Result) -> Unit)? = null

    /**
     * Set in onAttach; reading it earlier throws UninitializedPropertyAccessException. trackEvent
     * and handleShouldOverrideUrlLoading depend on it.
     */
    internal lateinit var attachedContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    /**
     * Pops only when state is not saved, because popBackStack after state is saved throws
     * IllegalStateException. This path reports canceledResult, while the close button reports
     * closeAllResult.
     */
    override fun onBackPressed() {
        trackEvent("click.vtco.withdrawal.close")
        val supportFragmentManager = requireActivity().supportFragmentManager
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
        }
        listener?.invoke(Result.canceledResult)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        binding?.setOrientation(newConfig.orientation)
        // Detaching and attaching rebuilds the view, so onDestroyView destroys the stacked
        // WebViews, and onViewCreated reloads the page with the new orientation.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return StoveAuthUiCommonWebViewBinding
            .inflate(inflater, container, false)
            .also {
                binding = it
                // Falls back to portrait when no context is available.
                it.setOrientation(context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT)
            }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // pauseTimers acts on every WebView in the process, so timers are resumed before teardown
        // so they are not left paused.
        webView?.resumeTimers()
        // Each pop removes one stacked WebView from the container and destroys it.
        while (webViewStack.isNotEmpty()) {
            pop()
        }
        webView?.destroy()
    }

    override fun onPause() {
        super.onPause()

        // Only the topmost stacked WebView is paused; the main WebView is used when the stack is
        // empty.
        webViewStack.lastOrNull()?.apply {
            onPause()
            pauseTimers()
        } ?: webView?.apply {
            onPause()
            pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()

        webViewStack.lastOrNull()?.apply {
            onResume()
            resumeTimers()
        } ?: webView?.apply {
            onResume()
            resumeTimers()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts with an empty stack and a hidden container, because a rebuilt view holds none of
        // the earlier pushed WebViews.
        webViewStack.clear()
        binding?.webViewContainer?.removeAllViews()
        binding?.webViewContainer?.visibility = View.GONE

        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
        }

        // Page scripts reach the bridge as _StoveJSBridge, with its callback bound to this main
        // WebView.
        webView?.addJavascriptInterface(getStoveJavaScriptInterface(webView!!), "_StoveJSBridge")
        webView?.webChromeClient = WithdrawalWebChromeClient(this)
        webView?.webViewClient = WithdrawalWebViewClient(this)

        // The page URL comes from Constants, with a default used when the key is absent.
        val url = Constants.get(
            key = "withdrawal_vn_url",
            defValue = "https://account.example/oauth2/withdrawal-request"
        )

        Logger.trace(
            name = "$logTag.onViewCreated",
            data = mapOf(
                "url" to url,
            )
        )
        webView?.loadUrl(url)

        binding?.closeButton?.setOnClickListener {
            trackEvent("click.vtco.withdrawal.close")
            val supportFragmentManager = requireActivity().supportFragmentManager
            if (!supportFragmentManager.isStateSaved) {
                supportFragmentManager.popBackStack()
            }
            listener?.invoke(EmailUI.closeAllResult)
        }

        if (!viewTracked) {
            viewTracked = true
            Logger.trace(level = LogLevel.INFO, name = logTag, tags = logTagList(LogTag.VIEW))
            trackEvent("view.vtco.withdrawal")
        }

        stoveBackPressed(BackPressedHandler(this))
    }

    /**
     * Null until onCreateView has assigned binding.
     */
    private val webView: WebView?
        get() = binding?.webView

    /**
     * Records a non-custom analytics event with optional JSON parameters.
     */
    internal fun trackEvent(name: String, params: JSONObject? = null) {
        Log.add(
            context = attachedContext,
            event = LogEvent(
                name = name,
                parameters = params,
                isCustomAction = false,
            ),
        )
    }

    /**
     * requireActivity throws if the fragment is not attached to an activity.
     */
    internal fun getStoveJavaScriptInterface(webView: WebView): JavaScriptInterface =
        JavaScriptInterface(
            activity = this.requireActivity(),
            listener = WebViewCallback(fragment = this, webView = webView),
        )

    /**
     * Both factories return new client instances of the same types that the main WebView uses.
     */
    internal fun getWebChromeClient(): WebChromeClient = WithdrawalWebChromeClient(this)

    internal fun getWebViewClient(): WebViewClient = WithdrawalWebViewClient(this)

    @Suppress("SimplifyNegatedBinaryExpression")
    internal fun handleShouldOverrideUrlLoading(uri: Uri): Boolean {
        Logger.trace(
            name = "$logTag.handleShouldOverrideUrlLoading",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to uri.toString()),
        )
        when (uri.scheme) {
            "stovewebs" -> {
                if (Constants.get("enable_action_view", true)) com.fenvozo.base.util.Utils.startActivityIfPossible(
                    attachedContext,
                    Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme("https").build())
                )
                return true
            }

            "intent" -> {
                // Clearing component and selector and adding BROWSABLE makes the parsed intent
                // resolve only through ordinary browsable filters and not name a specific
                // component. A parse failure is logged and still returns true.
                try {
                    if (Constants.get("enable_action_view", true)) com.fenvozo.base.util.Utils.startActivityIfPossible(
                        attachedContext,
                        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                    )
                } catch (e: URISyntaxException) {
                    Logger.trace(
                        level = LogLevel.ERROR,
                        name = "$logTag.handleShouldOverrideUrlLoading",
                        tags = logTagList(LogTag.WEBVIEW),
                        data = mapOf("url" to uri),
                        exception = e,
                    )
                }
                return true
            }
        }
        // http and https URLs return false and load in place; other schemes, such as mailto or
        // tel, go to ACTION_VIEW.
        return if (!URLUtil.isNetworkUrl(uri.toString())) {
            if (Constants.get("enable_action_view", true)) com.fenvozo.base.util.Utils.startActivityIfPossible(
                attachedContext,
                Intent(Intent.ACTION_VIEW, uri)
            )
            true
        } else {
            false
        }
    }

    /**
     * Throws EmptyStackException on an empty stack; onDestroyView checks first. Hiding the
     * container once the last WebView is removed shows the main WebView again.
     */
    internal fun pop() {
        val webView = webViewStack.pop()
        webView.visibility = View.GONE
        binding?.webViewContainer?.removeView(webView)
        webView.destroy()
        if (webViewStack.isEmpty()) {
            binding?.webViewContainer?.visibility = View.GONE
        }
    }

    /**
     * Uses the same saved-state guard as the close paths but reports nothing to listener.
     */
    internal fun popBackStack() {
        val supportFragmentManager = requireActivity().supportFragmentManager
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack()
        }
    }

    /**
     * With no binding, nothing is added or stacked. Pushing after addView keeps the stack and
     * container contents matched.
     */
    internal fun push(webView: WebView) {
        binding?.webViewContainer?.apply {
            addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                )
            )
            visibility = View.VISIBLE
            webViewStack.push(webView)
        }
    }

    /**
     * Expects a View visibility constant, such as View.VISIBLE or View.GONE.
     */
    internal fun setProgressVisibility(visibility: Int) {
        binding?.progress?.root?.visibility = visibility
    }

    companion object
}
