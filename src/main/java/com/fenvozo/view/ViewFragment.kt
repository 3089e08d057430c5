/*
 * Shows a web page in a WebView inside a fragment, using either a full-screen or a popup layout
 * chosen from config.displayType when the view is created. onCreateView inflates one layout
 * binding, and onViewCreated sets up the WebView (JavaScript, DOM storage, a JavaScript bridge,
 * chrome and page clients), sets cookies for the page host, loads url with headers and wires the
 * navigation buttons. Link clicks pass through handleShouldOverrideUrlLoading, which rewrites
 * custom schemes or hands links to other apps. The bridge and the close buttons report back
 * through closeListener. File chooser requests wait in fileChooserCallback until the
 * activity-result launcher answers. Lifecycle hooks pause and resume the WebView, and
 * onDestroyView tears it down and drops the bindings.
 */
package com.fenvozo.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.util.Utils
import com.fenvozo.view.databinding.StoveViewFragmentFullBinding
import com.fenvozo.view.databinding.StoveViewFragmentPopupBinding
import java.net.URISyntaxException
import org.json.JSONObject

class ViewFragment : Fragment() {
    private val logTag = ViewFragment::class.java.simpleName
    /**
     * Set in onAttach; the JavaScript bridge, token refresh, logout and outside-link launches all
     * read it, so they rely on the fragment already being attached.
     */
    private lateinit var attachedContext: Context
    var config = ViewConfiguration()
        set(value) {
            field = value
        }

    /**
     * reclaimed is true only from the confirm button; the cancel button and the bridge close
     * actions pass false. params holds "received_data" only when a bridge close action carried
     * data, and is empty otherwise.
     */
    var closeListener: ((reclaimed: Boolean, params: Map<String, String>) -> Unit)? = null

    /**
     * url, headers and cookies are read once, in onViewCreated, so they must be set before the
     * view is created.
     */
    var url = ""
    var headers = mapOf<String, String>()
    var cookies = mapOf<String, String>()
    /**
     * When non-empty, the WebView restores from this bundle instead of loading url.
     */
    private val savedState = Bundle()

    /**
     * Answers the file chooser request held in fileChooserCallback. The callback is cleared before
     * it is called, so each request gets one answer, and a result that arrives with no pending
     * request is ignored.
     */
    private fun handleActivityResult(result: ActivityResult) {
        val resultCode = result.resultCode
        val intent: Intent? = result.data
        Logger.trace(LogLevel.DEBUG, "$logTag.startActivityForResult", logTagList(LogTag.WEBVIEW), mapOf("result_code" to resultCode, "intent" to intent))
        fileChooserCallback?.also {
            fileChooserCallback = null
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    val clipData = intent?.clipData
                    // Multi-select results come back as clipData; for example, picking three files
                    // gives itemCount 3 and an array of three URIs. Without clipData, parseResult
                    // reads the single result from the intent.
                    val uris = if (clipData != null) {
                        val list = ArrayList<Uri>()
                        for (index in 0 until clipData.itemCount) {
                            val uri = clipData.getItemAt(index).uri
                            list.add(uri)
                        }
                        list.toTypedArray()
                    } else {
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                    }
                    it.onReceiveValue(uris)
                }
                else -> it.onReceiveValue(null)
            }
        }
    }
    /**
     * Registered as a property initializer, so it runs while the fragment is being constructed,
     * which is before it is created, as AndroidX requires for registerForActivityResult.
     */
    val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleActivityResult(result)
    }
    /**
     * A black backdrop that holds a page's custom full-screen view, such as a video, over the
     * whole window.
     */
    class FullscreenHolder(ctx: Context): FrameLayout(ctx) {
        init {
            setBackgroundColor(Color.BLACK)
        }

        /**
         * Takes every touch so that none reach the views below it in the decor view.
         */
        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    /**
     * Only the popup layout binds the orientation, so only that layout is updated. This callback
     * runs only when the host activity handles configuration changes itself.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (config.displayType == DisplayType.Partial) {
            popupBinding?.also {
                it.orientation = newConfig.orientation
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Exactly one of popupBinding and fullBinding is set here. getWebView and all the
        // "popupBinding?.x ?: fullBinding?.x" lookups rely on this.
        val binding = if (config.displayType == DisplayType.Full) {
            val b = StoveViewFragmentFullBinding.inflate(inflater, container, false)
            b.config = config
            fullBinding = b
            b.root
        } else {
            val b = StoveViewFragmentPopupBinding.inflate(inflater, container, false)
            b.config = config
            // Falls back to portrait when no context is available.
            b.orientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
            b.isLayoutDirectionRTL = context?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL
            popupBinding = b
            b.root
        }
        return binding
    }

    /**
     * The WebView is resumed and its timers restarted before it is destroyed. pauseTimers acts on
     * every WebView in the process, so a pause left over from onPause would otherwise stall other
     * WebViews. Loading about:blank stops the current page, and the view is detached from its
     * parent before destroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        getWebView()?.also {
            it.onResume()
            it.resumeTimers()
            it.loadUrl("about:blank")
            it.removeJavascriptInterface(StoveJavaScriptInterface.InterfaceName)
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        // Clearing both bindings makes later getWebView calls return null, so late callbacks do
        // nothing.
        popupBinding = null
        fullBinding = null
    }

    override fun onPause() {
        super.onPause()
        getWebView()?.also {
            it.onPause()
            // pauseTimers pauses layout, parsing and JavaScript timers for all WebViews in the
            // process, not just this one.
            it.pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()
        getWebView()?.also {
            it.onResume()
            it.resumeTimers()
        }
    }

    fun getWebView(): WebView? {
        // Checks the popup binding first, then the full one; returns null before onCreateView and
        // after onDestroyView.
        return popupBinding?.webView ?: fullBinding?.webView
    }

    private fun onForwardClick(view: View) {
        getWebView()?.also {
            if (it.canGoForward()) {
                it.goForward()
            }
        }
    }

    private fun onRefreshClick(view: View) {
        getWebView()?.also {
            it.reload()
        }
    }

    private fun onCancelClick(view: View) {
        closeListener?.invoke(false, mapOf<String, String>())
    }

    private fun onConfirmClick(view: View) {
        closeListener?.invoke(true, mapOf<String, String>())
    }

    /**
     * Set by the home button and consumed in onPageFinished, so the history is cleared only after
     * the jump back to the first entry has loaded.
     */
    private var clearHistoryPending = false

    private fun onHomeClick(view: View) {
        clearHistoryPending = true
        getWebView()?.also {
            // A negative step count that reaches the first history entry; for example,
            // currentIndex 3 gives -3, which lands on index 0.
            val stepsBack = -it.copyBackForwardList().currentIndex
            it.goBackOrForward(stepsBack)
        }
    }

    private fun onBackClick(view: View) {
        getWebView()?.also {
            if (it.canGoBack()) {
                it.goBack()
            }
        }
    }

    companion object {

        /**
         * Held in the companion, so it is shared by every instance and replaced by each
         * sendingDataToClient action.
         */
        var userAction: Map<String, String> = emptyMap()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getWebView()?.also { webView ->
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // Called by StoveJavaScriptInterface with an action name, optional data and a callback
            // id; actions it does not list are ignored.
            class JavascriptActionHandler: Function3<String, String?, String?, Unit> {
                override fun invoke(action: String, data: String?, callbackId: String?): Unit {
                    when (action) {
                        "closeCommunity", "closeWebview" -> {
                            closeListener?.invoke(false, data?.let {
                                mapOf<String, String>("received_data" to it)
                            } ?: mapOf())
                        }
                        "refreshToken" -> {
                            // Does nothing when Auth has no access token; otherwise the refresh
                            // result goes to UnlinkGameChannelCallback with the callback id,
                            // action and data.
                            Auth.getAccessToken()?.refresh(attachedContext, UnlinkGameChannelCallback(callbackId, this@ViewFragment, action, data))
                        }
                        "sendingDataToClient" -> {
                            // Missing data ends the call early, so userAction keeps its previous
                            // value.
                            val receivedData = data ?: return
                            userAction = mapOf("userAction" to receivedData)
                            if (receivedData == "withdraw_complete") {
                                // "withdraw_complete" also logs the user out, after userAction has
                                // been recorded.
                                Auth.logout(attachedContext)
                            }
                        }
                        "getAllStoveValue", "getStoveValue", "getDeviceInfo", "getVersion", "getValue" -> {
                            getWebView()?.apply {
                                Logger.trace(LogLevel.DEBUG, "$logTag.onViewCreated", logTagList(LogTag.WEBVIEW, "StoveJavaScriptInterface"), mapOf("action" to action, "data" to data, "callback_id" to callbackId))
                                // For these actions the data is loaded into this WebView as a URL;
                                // without data nothing is loaded.
                                if (data != null) {
                                    this.loadUrl(data)
                                }
                            }
                        }
                    }
                    return
                }
            }
            val sjsi = StoveJavaScriptInterface(attachedContext, JavascriptActionHandler())
            webView.addJavascriptInterface(sjsi, StoveJavaScriptInterface.InterfaceName)

            webView.webChromeClient = object: WebChromeClient() {
                // Acts only while a custom view is showing and an activity is attached. It removes
                // the holder from the decor view, clears the shared fields, then tells the WebView
                // the view is hidden.
                override fun onHideCustomView() {
                    customView?.also {
                        activity?.apply {
                            val decorView = (window?.decorView as FrameLayout)
                            decorView.removeView(fullscreenHolder)
                            fullscreenHolder = null
                            customView = null
                            customViewCallback!!.onCustomViewHidden()
                        }
                    }
                }

                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                    // Only one custom view is shown at a time, so a second request is refused at
                    // once through its own callback.
                    if (customView != null) {
                        callback?.onCustomViewHidden()
                        return
                    }
                    activity?.apply {
                        // Assumes the activity's decor view is a FrameLayout; the cast fails
                        // otherwise.
                        val decorView = (window?.decorView as FrameLayout)
                        fullscreenHolder = FullscreenHolder(this)
                        // index -1 appends the child with the container's default layout params
                        fullscreenHolder!!.addView(view, -1)
                        // Adding the holder to the decor view places it above all of the
                        // activity's content.
                        decorView.addView(fullscreenHolder, -1)
                        customView = view
                        customViewCallback = callback
                    }
                }

                // Returning true tells the WebView that filePathCallback will be answered. The
                // callback is stored before launch so that handleActivityResult can find it.
                override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                    val intent = fileChooserParams.createIntent()
                    if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                        // Lets the picker return several files, which then arrive as clipData.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    Logger.trace(LogLevel.DEBUG, "$logTag.onShowFileChooser", logTagList(LogTag.WEBVIEW), mapOf("intent" to intent))
                    return try {
                        fileChooserCallback = filePathCallback
                        startActivityForResult.launch(intent)
                        true
                    } catch (ex: ActivityNotFoundException) {
                        fileChooserCallback = null
                        // With no app to pick files, the request is cancelled with null and
                        // cleared at once; true is still returned because the callback has been
                        // answered.
                        filePathCallback.onReceiveValue(null)
                        true
                    }
                }
            }
            webView.webViewClient = object: WebViewClient() {
                // Runs the pending history clear, sets each navigation button from the new history
                // state and hides the progress bar. Home and back are both enabled only when there
                // is a page to go back to.
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    Logger.trace(LogLevel.DEBUG, "$logTag.onPageFinished", logTagList(LogTag.WEBVIEW), mapOf("url" to url))
                    if (clearHistoryPending) {
                        clearHistoryPending = false
                        view.clearHistory()
                    }
                    (popupBinding?.refresh ?: fullBinding?.refresh)?.also {
                        it.isEnabled = true
                    }
                    (popupBinding?.home ?: fullBinding?.home)?.also {
                        it.isEnabled = view.canGoBack()
                    }
                    (popupBinding?.back ?: fullBinding?.back)?.also {
                        it.isEnabled = view.canGoBack()
                    }
                    (popupBinding?.forward ?: fullBinding?.forward)?.also {
                        it.isEnabled = view.canGoForward()
                    }
                    (popupBinding?.progress ?: fullBinding?.progress)?.also {
                        it.visibility = View.GONE
                    }
                }

                // Shows the progress bar and the WebView whenever a page load starts.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Logger.trace(LogLevel.DEBUG, "$logTag.onPageStarted", logTagList(LogTag.WEBVIEW), mapOf("url" to url))
                    (popupBinding?.progress ?: fullBinding?.progress)?.also {
                        it.visibility = View.VISIBLE
                    }
                    webView.also {
                        it.visibility = View.VISIBLE
                    }
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    Logger.trace(LogLevel.ERROR, "$logTag.onReceivedError", logTagList(LogTag.WEBVIEW), mapOf("error" to error.toString()))
                }

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // The default handler cancels the load, so pages with certificate errors do
                    // not load; this override only adds logging.
                    super.onReceivedSslError(view, handler, error)
                    Logger.trace(LogLevel.ERROR, "$logTag.onReceivedSslError", logTagList(LogTag.WEBVIEW), mapOf("error" to error))
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Returning false lets the WebView load the URL itself; returning true means
                    // the link was handled here.
                    return handleShouldOverrideUrlLoading(request.url)
                }
            }
        }
        // A fresh load sets cookies and loads url with headers; a non-empty savedState is restored
        // instead.
        if (savedState.isEmpty) {
            // only header and cookie names are logged, their values may carry credentials
            Logger.trace(LogLevel.DEBUG, "$logTag.onViewCreated", logTagList(LogTag.WEBVIEW), mapOf("url" to url, "headers" to JSONObject(headers.mapValues { "<redacted>" }), "cookies" to JSONObject(cookies.mapValues { "<redacted>" })))
            (popupBinding?.progress ?: fullBinding?.progress)?.also {
                it.visibility = View.VISIBLE
            }
            if (cookies.isNotEmpty()) {
                (Uri.parse(url).host)?.also { domain ->
                    val cookieManager = CookieManager.getInstance()
                    for (c in cookies) {
                        cookieManager.setCookie(domain, "${c.key}=${c.value}")
                    }
                }
            }
            getWebView()?.also {
                it.loadUrl(url, headers)
            }
        } else {
            getWebView()?.also {
                it.restoreState(savedState)
            }
        }
        (popupBinding?.home ?: fullBinding?.home)?.also {
            it.setOnClickListener(::onHomeClick)
        }
        (popupBinding?.back ?: fullBinding?.back)?.also {
            it.setOnClickListener(::onBackClick)
        }
        (popupBinding?.forward ?: fullBinding?.forward)?.also {
            it.setOnClickListener(::onForwardClick)
        }
        (popupBinding?.refresh ?: fullBinding?.refresh)?.also {
            it.setOnClickListener(::onRefreshClick)
        }
        (popupBinding?.topCloseButton ?: fullBinding?.topCloseButton)?.also {
            it.setOnClickListener(::onCancelClick)
        }
        (popupBinding?.close ?: fullBinding?.close)?.also {
            it.setOnClickListener(::onConfirmClick)
        }
    }

    /**
     * Decides where each link goes. The two custom schemes are switched to https: stovewebs opens
     * outside the app and stovecommunitys opens through ViewUI.community, keeping host, path and
     * query. intent URIs are parsed into intents, http and https load in the WebView, and any
     * other scheme is handed to ACTION_VIEW. Outside launches are skipped when the
     * "enable_action_view" constant is false (default true).
     */
    private fun handleShouldOverrideUrlLoading(newUrl: Uri): Boolean {
        Logger.trace(LogLevel.DEBUG, "${logTag}.handleShouldOverrideUrlLoading", logTagList(LogTag.WEBVIEW), mapOf("url" to newUrl.toString()))
        when (newUrl.scheme) {
            "stovewebs" -> {
                if (Constants.get("enable_action_view", true)) {
                    val intent = Intent(Intent.ACTION_VIEW, newUrl.buildUpon().scheme("https").build())
                    Utils.startActivityIfPossible(attachedContext, intent)
                }
                return true
            }
            "stovecommunitys" -> {
                val communityUrl = newUrl.buildUpon().scheme("https").build().toString()
                // Opens the community page with a close handler that ignores its result.
                ViewUI.community(this@ViewFragment, communityUrl) { _, _ -> }
                return true
            }
            "intent" -> {
                try {
                    if (Constants.get("enable_action_view", true)) {
                        // Adding CATEGORY_BROWSABLE and clearing the component and selector limit
                        // the parsed intent to activities that accept browsable implicit intents,
                        // so a page cannot name a specific component to start.
                        val intent = Intent.parseUri(newUrl.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        // A network fallback URL is loaded in this WebView in place of launching
                        // the intent, even when an app could handle it.
                        if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                            getWebView()?.also { view ->
                                view.loadUrl(fallbackUrl)
                            }
                        } else {
                            Utils.startActivityIfPossible(attachedContext, intent)
                        }
                    }
                } catch (e: URISyntaxException) {
                    // A malformed intent URI is only logged; the link is still reported as
                    // handled, so the WebView does not load it.
                    Logger.trace(LogLevel.ERROR, "${logTag}.handleShouldOverrideUrlLoading", logTagList(LogTag.WEBVIEW), mapOf("url" to newUrl), e)
                }
                return true
            }
        }
        // URLUtil.isNetworkUrl is true for http and https, so only those load in the WebView.
        if (URLUtil.isNetworkUrl(newUrl.toString())) return false
        if (Constants.get("enable_action_view", true)) {
            val intent = Intent(Intent.ACTION_VIEW, newUrl)
            Utils.startActivityIfPossible(attachedContext, intent)
        }
        // Other schemes are always reported as handled, even when no activity was started.
        return true
    }

    /**
     * fullscreenHolder, customViewCallback and customView are set together in onShowCustomView and
     * cleared together in onHideCustomView.
     */
    private var fullscreenHolder: FullscreenHolder? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var customView: View? = null
    /**
     * Holds the WebView's file chooser request from onShowFileChooser until handleActivityResult
     * answers it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Only one binding is non-null between onCreateView and onDestroyView, depending on
     * config.displayType.
     */
    private var popupBinding: StoveViewFragmentPopupBinding? = null
    private var fullBinding: StoveViewFragmentFullBinding? = null
}
