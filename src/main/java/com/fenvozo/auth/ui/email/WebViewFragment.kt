/*
 * Shows a page in an in-app WebView and stacks the pop-up windows that page opens on top of it, in
 * a separate container. The main WebView loads `url` with `headers` once, in onViewCreated, so the
 * caller must set both before the view is created. Pop-up WebViews live only in `webViewStack`,
 * and pause, resume, refresh and the navigation buttons act on whichever view is on top. Closing
 * or going back reports `Result.canceledResult` through `listener`. The internal methods share
 * stack handling, URL routing, button state, progress and file-chooser results with the chrome
 * client, the view client and the bridge.
 */
package com.fenvozo.auth.ui.email

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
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
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.WebViewBridge
import com.fenvozo.auth.ui.databinding.StoveAuthUiWebViewBinding
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject
import java.net.URISyntaxException
import java.util.Stack

class WebViewFragment : Fragment(), FragmentBackListener {
    private val tag: String = "WebViewFragment"

    /**
     * Set in onAttach and read by onConfigurationChanged and the URL routing, so those paths must
     * not run before the fragment is attached.
     */
    private lateinit var attachedContext: Context
    private var binding: StoveAuthUiWebViewBinding? = null

    /** Multi-window 지원을 위한 WebView 스택 */
    val webViewStack = Stack<WebView>()

    var transactionId: String = ""
    var url: String = ""
    var headers: Map<String, String> = emptyMap()
    /**
     * Invoked with `Result.canceledResult` and a null map when the user closes the screen or
     * presses back.
     */
    var listener: ((Result, Map<String, String>?) -> Unit)? = null

    private val getWebView: WebView?
        get() = binding?.webView

    /**
     * Falls back to the main WebView when no pop-up is open, because the main view is never pushed
     * onto the stack.
     */
    val currentWebView: WebView?
        get() = if (webViewStack.isNotEmpty()) webViewStack.peek() else getWebView

    /**
     * Cleared before the picker result is delivered, so each callback receives exactly one value.
     */
    internal var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        attachedContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = StoveAuthUiWebViewBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // pauseTimers acts on every WebView in the process, so timers are resumed before teardown
        // to keep other WebViews from staying paused.
        getWebView?.resumeTimers()
        // Pop-ups are removed and destroyed first, while `binding` still refers to their
        // container, and the main view is destroyed last.
        while (webViewStack.isNotEmpty()) {
            pop()
        }
        getWebView?.destroy()
    }

    override fun onPause() {
        super.onPause()

        // Only the top view is paused, but pauseTimers also stops timers in every view underneath
        // it.
        currentWebView?.apply {
            onPause()
            pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()

        Logger.trace(
            level = LogLevel.INFO,
            name = tag,
            logTagList(LogTag.VIEW)
        )

        currentWebView?.apply {
            onResume()
            resumeTimers()
        }
    }

    override fun onBackPressed() {
        val fm = requireActivity().supportFragmentManager
        // Popping after the state has been saved would throw, so the pop is skipped then; the
        // listener is notified either way.
        if (!fm.isStateSaved) {
            fm.popBackStack()
        }
        listener?.invoke(Result.canceledResult, null)
    }

    @Suppress("DEPRECATION")
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Utils.contextOrientationUpdate(
            attachedContext,
            newConfig.orientation
        )
        // Detaching and re-attaching rebuilds the view, so onDestroyView and onViewCreated run
        // again. Open pop-ups are destroyed, and the page reloads from `url`.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this)
            .commit()
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Destroys pop-ups left over from an earlier view instance, for example after the detach
        // and attach in onConfigurationChanged, before the new layout is set up.
        webViewStack.forEach { it.destroy() }
        webViewStack.clear()
        binding?.webViewContainer?.removeAllViews()
        binding?.webViewContainer?.visibility = View.GONE

        // With multiple windows supported, window.open calls reach the WebChromeClient instead of
        // replacing the current page.
        getWebView?.settings?.apply {
            this.javaScriptEnabled = true
            this.domStorageEnabled = true
            this.javaScriptCanOpenWindowsAutomatically = true
            this.setSupportMultipleWindows(true)
        }
        getWebView?.apply {
            // Exposes the bridge to page scripts as `_StoveJSBridge`, bound to the main WebView.
            // Pop-ups get their own instance from getStoveJavaScriptInterface.
            addJavascriptInterface(
                JavaScriptInterface(
                    activity = requireActivity(),
                    listener = WebViewBridge(
                        fragment = this@WebViewFragment,
                        webView = this
                    )
                ),
                "_StoveJSBridge"
            )
        }

        getWebView?.webChromeClient = WebViewChromeClient(this)
        getWebView?.webViewClient = WebViewClientImpl(this)

        Logger.trace(
            name = "$tag.onViewCreated",
            data = mapOf(
                "url" to url,
                "headers" to headers
            )
        )

        getWebView?.loadUrl(url, headers)

        binding?.closeButton?.setOnClickListener { onCloseClicked(it) }
        binding?.refreshButton?.setOnClickListener { onRefreshClicked(it) }
        binding?.backButton?.setOnClickListener { onBackClicked(it) }
        binding?.forwardButton?.setOnClickListener { onForwardClicked(it) }
    }

    private fun onCloseClicked(view: View?) {
        val fm = requireActivity().supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack()
        }
        listener?.invoke(Result.canceledResult, null)
    }

    private fun onRefreshClicked(view: View?) {
        currentWebView?.reload()
    }

    private fun onForwardClicked(view: View?) {
        val webV: WebView = currentWebView ?: return
        if (webV.canGoForward())
            webV.goForward()
    }

    /**
     * Goes back in the top view's history first. When that view has no history and is a pop-up, it
     * is closed, which reveals the view beneath. On the main view with no history, nothing
     * happens.
     */
    private fun onBackClicked(view: View?) {
        val webV: WebView = currentWebView ?: return
        if (webV.canGoBack())
            webV.goBack()
        else if (webViewStack.isNotEmpty()) {
            val prevWebView = webViewStack.pop()
            prevWebView.apply {
                visibility = View.GONE
                binding?.webViewContainer?.removeView(this)
                destroy()
            }
            // Hides the pop-up container once the last pop-up is gone, so the main WebView shows
            // again.
            if (webViewStack.isEmpty()) {
                binding?.webViewContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * Does nothing once the fragment is detached. A null argument leaves its key out of the event
     * parameters.
     */
    internal fun addLogEvent(transactionId: String?, url: String?) {
        val context = context ?: return
        val params = JSONObject()
        if (transactionId != null) {
            params.putIgnoreException("transaction_id", transactionId)
        }
        if (url != null) {
            params.putIgnoreException("url", url)
        }
        Log.add(context, LogEvent("view.web.finish", parameters = params, isCustomAction = false))
    }

    /**
     * Builds a bridge bound to the given WebView, so a pop-up's scripts call back with their own
     * view.
     */
    internal fun getStoveJavaScriptInterface(webView: WebView?): JavaScriptInterface {
        return JavaScriptInterface(
            activity = requireActivity(),
            listener = WebViewBridge(
                fragment = this,
                webView = webView
            )
        )
    }

    internal fun getWebChromeClient(): WebChromeClient {
        return WebViewChromeClient(this)
    }

    internal fun getWebViewClient(): WebViewClient {
        return WebViewClientImpl(this)
    }

    internal fun handleOnPageFinished(webView: WebView) {
        // Back stays enabled while any pop-up is open, because the back button can close the top
        // pop-up even when it has no history.
        binding?.backButton?.isEnabled = webView.canGoBack() || webViewStack.isNotEmpty()
        binding?.forwardButton?.isEnabled = webView.canGoForward()
    }

    /** WebView 밖에서 처리한 URL이면 true를 반환합니다. */
    internal fun handleShouldOverrideUrlLoading(uri: Uri): Boolean {
        Logger.trace(
            name = "$tag.handleShouldOverrideUrlLoading",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to uri.toString())
        )
        // Each handled branch returns true even when `enable_action_view` is off, so the URL is
        // blocked instead of being loaded in the WebView.
        when (uri.scheme) {
            "stovewebs" -> {
                val context = attachedContext
                if (Constants.get("enable_action_view", true)) {
                    val intent = Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme("https").build())
                    com.fenvozo.base.util.Utils.startActivityIfPossible(context, intent)
                }
                return true
            }
            "intent" -> {
                try {
                    val context = attachedContext
                    if (Constants.get("enable_action_view", true)) {
                        // The component and selector are cleared and the browsable category is
                        // added, so the page cannot pick an exact target and only activities that
                        // accept browsable intents can match.
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        com.fenvozo.base.util.Utils.startActivityIfPossible(context, intent)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    Logger.trace(
                        LogLevel.ERROR,
                        "$tag.handleShouldOverrideUrlLoading",
                        logTagList(LogTag.WEBVIEW),
                        exception = e
                    )
                    // A malformed intent URI is logged and still consumed, so the WebView never
                    // tries to load it.
                    return true
                }
            }
        }
        // Only http and https URLs stay in the WebView; other schemes, such as mailto or tel, go
        // to an ACTION_VIEW intent.
        if (URLUtil.isNetworkUrl(uri.toString())) {
            return false
        }
        val context = attachedContext
        if (Constants.get("enable_action_view", true)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            com.fenvozo.base.util.Utils.startActivityIfPossible(context, intent)
        }
        return true
    }

    /**
     * The stack must not be empty, because Stack.pop throws EmptyStackException. onDestroyView
     * calls this only while the stack has items.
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

    internal fun popBackStack() {
        val fm = requireActivity().supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack()
        }
    }

    /**
     * When `binding` is null, the WebView is neither added nor pushed, so it does not reach the
     * stack.
     */
    internal fun push(webView: WebView) {
        binding?.webViewContainer?.let {
            it.addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            it.visibility = View.VISIBLE
            webViewStack.push(webView)
        }
    }

    internal fun setProgressVisibility(visibility: Int) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
        // progress overlay.
        binding?.progress?.root?.visibility = visibility
    }

    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val resultCode = it.resultCode
            val intent = it.data
            Logger.trace(
                name = "$tag.startActivityForResult",
                tags = logTagList(LogTag.WEBVIEW),
                data = mapOf(
                    "result_code" to resultCode,
                    "intent" to intent.toString()
                )
            )
            var results: Array<Uri>? = null
            // Runs only while a file chooser is waiting. If the picker returns with no pending
            // callback, the result is logged and dropped.
            fileChooserCallback?.apply {
                fileChooserCallback = null
                if (it.resultCode == Activity.RESULT_OK) {
                    var clipList: ClipData? = null
                    if (intent != null) {
                        clipList = intent.clipData
                    }

                    // A multi-select result arrives as clipData: three picked files give itemCount
                    // 3 and an array of three URIs. A single pick without clipData goes through
                    // parseResult.
                    results = if (clipList != null) {
                        val files = mutableListOf<Uri>()
                        for (i: Int in 0 until clipList.itemCount) {
                            val item = clipList.getItemAt(i)
                            val path = item.uri
                            files.add(path)
                        }
                        files.toTypedArray()
                    } else {
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                    }

                    this.onReceiveValue(results)
                } else {
                    // A canceled or failed pick delivers null, so the page's file input is
                    // released without a selection.
                    this.onReceiveValue(null)
                }
            }
        }

    companion object
}
