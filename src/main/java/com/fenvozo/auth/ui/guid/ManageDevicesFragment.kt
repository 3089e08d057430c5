/*
 * Shows a device web page inside a fragment, picking either the registration guide or the
 * management page from the current access token's verified-device flag. onCreateView inflates the
 * binding, and onViewCreated sets up the WebView: a JavaScript bridge, a chrome client, and a
 * WebViewClient that toggles the progress overlay and sends URL loads through
 * handleShouldOverrideUrlLoading. The lifecycle callbacks pause, resume, save and restore the
 * WebView. The back override, the close button and the stoveBackPressed block each log the same
 * event, pop the back stack unless state is saved, and pass EmailUI.closeAllResult to listener.
 */
package com.fenvozo.auth.ui.guid

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.databinding.StoveAuthUiManageDevicesBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.auth.ui.stoveBackPressed
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.net.URISyntaxException
import org.json.JSONObject

class ManageDevicesFragment : Fragment(), FragmentBackListener {

    /**
     * Set in onAttach. handleShouldOverrideUrlLoading, addLog and onViewCreated read it, so
     * calling them before attach throws UninitializedPropertyAccessException.
     */
    lateinit var attachedContext: Context
    var sessionID: String? = null
    /**
     * Each close path calls this with EmailUI.closeAllResult; when it is null, closing only pops
     * the back stack.
     */
    var listener: ((result: Result) -> Unit)? = null
    /**
     * Stays null until onCreateView runs, so every access to it uses a safe call.
     */
    var binding: StoveAuthUiManageDevicesBinding? = null
    private val tag = "ManageDevicesFragment"
    /**
     * Kept outside the view so that a view rebuilt by onConfigurationChanged reapplies the overlay
     * state in onViewCreated; onPageStarted sets it to VISIBLE and onPageFinished sets it to GONE.
     */
    internal var visibility = View.GONE

    val webView: WebView?
        get() = binding?.webView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    /**
     * takeIf skips the pop once state is saved, because popBackStack after onSaveInstanceState
     * throws IllegalStateException; the listener is still called in that case.
     */
    override fun onBackPressed() {
        addLog("click.dvc.close", null)
        (requireActivity().supportFragmentManager.takeIf { !it.isStateSaved })?.popBackStack()
        listener?.invoke(EmailUI.closeAllResult)
    }

    /**
     * Detaching and re-attaching rebuilds the view, so onCreateView and onViewCreated run again
     * with the new orientation and reload the page URL.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        com.fenvozo.auth.ui.Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        binding?.orientation = newConfig.orientation
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewDataBinding = StoveAuthUiManageDevicesBinding.inflate(inflater, container, false)
        // Falls back to portrait when the fragment has no context yet.
        viewDataBinding.orientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        binding = viewDataBinding
        return viewDataBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.apply {
            // pauseTimers affects every WebView in the process, so timers are resumed before
            // destroy to avoid leaving other WebViews paused.
            resumeTimers()
            destroy()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses this WebView and the process-wide timers; onResume reverses both in the same
        // order.
        webView?.apply {
            onPause()
            pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()
        webView?.apply {
            onResume()
            resumeTimers()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's back/forward history into the fragment bundle; onViewStateRestored
        // reads it back.
        webView?.saveState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.trace(LogLevel.INFO, tag, logTagList(LogTag.VIEW))

        // input manager
        (attachedContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)

        // Progress
        binding?.progress?.root?.visibility = visibility

        // remove webView
        binding?.webViewContainer?.removeAllViews()
        binding?.webViewContainer?.setVisibility(View.GONE)

        // webView
        webView?.settings?.let { settings ->
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Requests to open new windows go to the chrome client set below.
            settings.setSupportMultipleWindows(true)
            webView?.let {
                // Page JavaScript reaches JavaScriptInterface under the bridge name, and its calls
                // go to a WebBridgeHandler that holds this fragment and WebView.
                it.addJavascriptInterface(JavaScriptInterface(requireActivity(), listener = WebBridgeHandler(this, it)), "_StoveJSBridge")
            }
            webView?.webChromeClient = ManageDevicesWebChromeClient(this, this)
            webView?.webViewClient = object : WebViewClient() {
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String) = false
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    handleShouldOverrideUrlLoading(request.url)
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // Only main-frame failures are logged, so a failed image or script load is
                    // ignored.
                    if (request?.isForMainFrame == true) {
                        Logger.trace(LogLevel.ERROR, "${this@ManageDevicesFragment.tag}.onReceivedError", logTagList(LogTag.WEBVIEW),
                            mapOf("url" to request.url.toString(), "error" to error.toString()))
                    }
                }
                override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    if (request?.isForMainFrame == true) {
                        Logger.trace(LogLevel.ERROR, "${this@ManageDevicesFragment.tag}.onReceivedHttpError", logTagList(LogTag.WEBVIEW),
                            mapOf("url" to request.url.toString(), "error" to errorResponse.toString()))
                    }
                }
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // The base implementation cancels the load, so the page does not continue
                    // after an SSL error; the error is only logged here.
                    super.onReceivedSslError(view, handler, error)
                    Logger.trace(LogLevel.ERROR, "${this@ManageDevicesFragment.tag}.onReceivedSslError", logTagList(LogTag.WEBVIEW),
                        mapOf("error" to error.toString()))
                }
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Logger.trace(LogLevel.DEBUG, "${this@ManageDevicesFragment.tag}.onPageStarted", logTagList(LogTag.WEBVIEW), mapOf("url" to url))
                    visibility = View.VISIBLE
                    binding?.progress?.root?.visibility = visibility
                }
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    Logger.trace(LogLevel.DEBUG, "${this@ManageDevicesFragment.tag}.onPageFinished", logTagList(LogTag.WEBVIEW), mapOf("url" to url))
                    visibility = View.GONE
                    binding?.progress?.root?.visibility = visibility
                }
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                @Suppress("DEPRECATION")
                WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_USER_AGENT_DARKENING_ONLY)
            }
        }

        // Repeats the back-press steps so that the close button and back behave the same.
        binding?.closeButton?.setOnClickListener {
            addLog("click.dvc.close", null)
            (requireActivity().supportFragmentManager.takeIf { !it.isStateSaved })?.popBackStack()
            listener?.invoke(EmailUI.closeAllResult)
        }

        // Unverified devices are sent to the registration guide
        val pageURL = run {
            // Only an explicit false picks the guide; a missing token, a missing user or a null
            // flag leads to the management page. The query adds service_id and ver=v2 after the
            // chosen path.
            val registerAPI = if (Auth.getAccessToken()?.user?.verifiedDevice == false) "/device_register_guide" else "/device_management"
            "${Constants.get("device_management_url", "https://accounts.sdk.example/webview/sdk")}$registerAPI?service_id=${Constants.get("service_id", "")}&ver=v2"
        }
        Logger.trace(LogLevel.DEBUG, "$tag.onViewCreated", data = mapOf("url" to pageURL))
        webView?.loadUrl(pageURL)

        // Hands the same close steps to stoveBackPressed.
        stoveBackPressed {
            addLog("click.dvc.close", null)
            (requireActivity().supportFragmentManager.takeIf { !it.isStateSaved })?.popBackStack()
            listener?.invoke(EmailUI.closeAllResult)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Runs only when the fragment is recreated, which is when a bundle exists.
        savedInstanceState?.let { webView?.restoreState(it) }
    }

    /**
     * Returning true stops the WebView from loading the URI, and false lets it load. Both custom
     * schemes are handled externally, network URLs stay in the page, and anything else, such as
     * mailto:, is opened with ACTION_VIEW. When enable_action_view is false nothing is opened, but
     * the load is still blocked.
     */
    internal fun handleShouldOverrideUrlLoading(uri: Uri): Boolean {
        Logger.trace(LogLevel.DEBUG, "$tag.handleShouldOverrideUrlLoading", logTagList(LogTag.WEBVIEW), mapOf("url" to uri.toString()))
        when (uri.scheme) {
            "stovewebs" -> {
                val context = attachedContext
                if (Constants.get("enable_action_view", true)) {
                    // Keeps the host, path and query and swaps only the scheme to https before
                    // handing the URI to an outside app.
                    Utils.startActivityIfPossible(context, Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme("https").build()))
                }
                return true
            }
            "intent" -> {
                try {
                    val context = attachedContext
                    if (Constants.get("enable_action_view", true)) {
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the component and selector means the URI cannot name a target
                        // itself; resolution uses only the action, data and the BROWSABLE
                        // category.
                        intent.component = null
                        intent.selector = null
                        Utils.startActivityIfPossible(context, intent)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    Logger.trace(LogLevel.ERROR, "$tag.handleShouldOverrideUrlLoading", logTagList(LogTag.WEBVIEW), exception = e)
                    return true
                }
            }
        }
        // Network URLs stay in the web view
        if (URLUtil.isNetworkUrl(uri.toString())) {
            // http and https URLs are loaded by the WebView itself.
            return false
        }
        val context = attachedContext
        if (Constants.get("enable_action_view", true)) {
            Utils.startActivityIfPossible(context, Intent(Intent.ACTION_VIEW, uri))
        }
        return true
    }

    /**
     * Uses the same saved-state guard as the close paths but does not call listener.
     */
    internal fun popBackStack() {
        (requireActivity().supportFragmentManager.takeIf { !it.isStateSaved })?.popBackStack()
    }

    @Suppress("SimplifiableCall")
    fun addLog(name: String, data: JSONObject?) {
        // Records the event name and optional JSON data through Log.add; it uses attachedContext,
        // so it needs onAttach to have run.
        Log.add(attachedContext, LogEvent(name, null, null, null, data, null, false))
    }

    companion object {
        var userAction: Map<String, String>? = null
    }

}
