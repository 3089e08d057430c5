/*
 * Shows an identity-verification web page in a WebView inside a fragment and reports the outcome
 * through a callback. onViewCreated sets up the main WebView, attaches a JavaScript bridge and
 * clients, and loads a URL built from Constants. Popup windows the page opens are created in
 * onCreateWindow and stacked over the main view in a container via push and pop. File chooser
 * requests park the page's callback until the activity result launcher answers it. Closing by
 * button or back press pops the back stack and invokes listener with a result taken from the
 * companion object's isIdentityVerified and state.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.databinding.StoveAuthUiCommonWebViewBinding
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

class VerifyIdentificationFragment : Fragment(), FragmentBackListener {
    private val tag = "VerifyIdentificationFragment"
    /**
     * Pending chooser callback between onShowFileChooser and the activity result; only one is
     * tracked, so a second request before a result overwrites the first.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Popup WebViews from onCreateWindow, top being the visible one; the main WebView from the
     * binding is never on this stack.
     */
    val webViewStack = Stack<WebView>()
    private lateinit var attachedContext: Context
    private var binding: StoveAuthUiCommonWebViewBinding? = null
    /**
     * Read in onViewCreated, so it must be set before the view is created to add type=SDI to the
     * URL.
     */
    var compareIdentifier = false
    /**
     * Receives the final Result plus the companion state string.
     */
    var listener: ((result: Result, param: String?) -> Unit)? = null

    /**
     * Registered as a property initializer so registration happens before the fragment is created,
     * as the Activity Result API requires.
     */
    val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        Logger.trace(name = "$tag.registerForActivityResult", data = mapOf("result_code" to it.resultCode, "intent" to it.data))
        // The field is cleared before answering, so a result arriving with no pending request is
        // ignored.
        filePathCallback?.let { callback ->
            filePathCallback = null
            if (it.resultCode != Activity.RESULT_OK) {
                // A cancelled or failed pick answers null, which the page sees as no file chosen.
                callback.onReceiveValue(null)
            } else {
                val clipData: ClipData? = it.data?.clipData
                // Multiple selection arrives in clipData, e.g. three picked images give a
                // three-element array; otherwise parseResult reads the single data URI.
                val results: Array<Uri>? = if (clipData != null) {
                    val uris = ArrayList<Uri>()
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        uris.add(item.uri!!)
                    }
                    uris.toTypedArray()
                } else {
                    WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data)
                }
                callback.onReceiveValue(results)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        binding?.setOrientation(newConfig.orientation)
        // Detach and attach rebuild the view, so onDestroyView tears down all WebViews and
        // onCreateView inflates for the new orientation, reloading the page from its start.
        requireActivity().supportFragmentManager.beginTransaction()
            .detach(this)
            .attach(this)
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Portrait is used when no context or configuration is available.
        val orientation = context?.resources?.configuration?.orientation
        binding =
            StoveAuthUiCommonWebViewBinding.inflate(inflater, container, false).apply {
                setOrientation(orientation ?: Configuration.ORIENTATION_PORTRAIT)
            }

        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // pauseTimers is global to all WebViews in the process, so timers are resumed before
        // destruction to avoid leaving them paused.
        getWebView()?.resumeTimers()
        // Each pop removes and destroys one popup, emptying the stack before the main WebView is
        // destroyed.
        while (webViewStack.isNotEmpty()) {
            pop()
        }
        getWebView()?.destroy()
    }

    override fun onPause() {
        super.onPause()
        (if (webViewStack.isNotEmpty()) webViewStack.peek() else getWebView())?.let {
            it.onPause()
            it.pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()
        (if (webViewStack.isNotEmpty()) webViewStack.peek() else getWebView())?.let {
            it.onResume()
            it.resumeTimers()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Drops any popups left from an earlier view so the stack and container start empty.
        webViewStack.clear()
        binding?.webViewContainer?.removeAllViews()
        binding?.webViewContainer?.visibility = View.GONE

        getWebView()?.settings?.javaScriptEnabled = true
        getWebView()?.settings?.domStorageEnabled = true
        getWebView()?.settings?.javaScriptCanOpenWindowsAutomatically = true
        getWebView()?.settings?.setSupportMultipleWindows(true)
        // Main and popup WebViews each get a bridge under the same name, bound to their own view.
        getWebView()?.addJavascriptInterface(
            getStoveJavaScriptInterface(getWebView()),
            "_StoveJSBridge"
        )
        getWebView()?.setWebChromeClient(getWebChromeClient())
        getWebView()?.setWebViewClient(getWebViewClient())

        val uid = Constants.get("service_id", "")
        // With service_id "abc" this gives the base URL plus "?service_id=abc&type=SDI"; without
        // compareIdentifier only "?service_id=abc" is appended.
        val url = if (compareIdentifier) {
            Constants.get("verify_identification_url", "https://accounts.identity.example/webview/sdk/verification") +
                "?service_id=$uid&type=SDI"
        } else {
            Constants.get("verify_identification_url", "https://accounts.identity.example/webview/sdk/verification") +
                "?service_id=$uid"
        }

        Logger.trace(name = "$tag.onViewCreated", data = mapOf("url" to url))

        getWebView()?.loadUrl(url)

        binding?.closeButton?.setOnClickListener {

            logEvent("click.verify.identification.close")
            val fm = requireActivity().supportFragmentManager
            // The back stack is not popped once state is saved, since a transaction then would
            // throw, but listener is still invoked.
            if (!fm.isStateSaved) {
                fm.popBackStack()
            }

            listener?.invoke(
                if (isIdentityVerified) Result.successResult else Result.canceledResult, state
            )
        }

        stoveBackPressed(BackPressedHandler(this))
    }

    private fun getWebView(): WebView? = binding?.webView

    private fun getStoveJavaScriptInterface(view: WebView?): JavaScriptInterface =
        JavaScriptInterface(requireActivity(), listener = VerifyIdentificationBridge(this, view))

    private fun getWebChromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // The new WebView is handed back through the WebViewTransport in resultMsg; returning
            // false without one tells WebView no window was created.
            val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
            val newWebView = WebView(attachedContext)
            newWebView.settings.javaScriptEnabled = true
            newWebView.settings.domStorageEnabled = true
            newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            newWebView.settings.setSupportMultipleWindows(true)
            newWebView.addJavascriptInterface(getStoveJavaScriptInterface(newWebView), "_StoveJSBridge")
            newWebView.webChromeClient = getWebChromeClient()
            newWebView.webViewClient = getWebViewClient()
            // Pushed into the container before sendToTarget so the view is attached when content
            // starts loading into it.
            push(newWebView)
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView?) {
            // Always closes the top popup, whichever window asked to close; the guard avoids
            // EmptyStackException.
            if (webViewStack.isNotEmpty()) {
                pop()
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning false when no intent can be built makes WebView treat the chooser as not
            // handled.
            val intent = fileChooserParams?.createIntent() ?: return false
            this@VerifyIdentificationFragment.filePathCallback = filePathCallback
            startActivityForResult.launch(intent)
            return true
        }
    }

    private fun getWebViewClient(): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A missing request URL lets the WebView load it normally.
            val uri = request?.url ?: return false
            return handleShouldOverrideUrlLoading(uri)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            setProgressVisibility(View.VISIBLE)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            setProgressVisibility(View.GONE)
        }
    }

    private fun handleShouldOverrideUrlLoading(uri: Uri): Boolean {
        Logger.trace(
            name = "$tag.handleShouldOverrideUrlLoading",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to uri.toString())
        )
        // Order of handling: custom stovewebs links, then intent URIs, then http and https stay in
        // the WebView, and anything else goes to ACTION_VIEW.
        when (uri.scheme) {
            // stovewebs links are opened outside the WebView over https
            "stovewebs" -> {
                val context = attachedContext
                if (Constants.get("enable_action_view", true)) {
                    val intent = Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme("https").build())
                    com.fenvozo.base.util.Utils.startActivityIfPossible(context, intent)
                }
                // Consumed even when enable_action_view is false, so the link is then simply not
                // opened.
                return true
            }
            "intent" -> {
                try {
                    val context = attachedContext
                    if (Constants.get("enable_action_view", true)) {
                        // The parsed intent is limited to BROWSABLE activities and its explicit
                        // component and selector are removed, so only the URI's action and data
                        // choose the target.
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
                        mapOf("url" to uri),
                        e
                    )
                    // A malformed intent URI is logged and still consumed so the WebView does not
                    // try to load it.
                    return true
                }
            }
        }
        // http and https URLs return false so the WebView loads them itself.
        if (URLUtil.isNetworkUrl(uri.toString())) {
            return false
        }
        // Non-network schemes are handed to other apps
        val context = attachedContext
        if (Constants.get("enable_action_view", true)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            com.fenvozo.base.util.Utils.startActivityIfPossible(context, intent)
        }
        return true
    }

    /**
     * Same outcome dispatch as the close button, available to other classes in the module.
     */
    internal fun listener() {
        listener?.invoke(
            if (isIdentityVerified) Result.successResult else Result.canceledResult, state
        )
    }

    /**
     * Callers must ensure the stack is non-empty, as Stack.pop throws otherwise; once the last
     * popup is gone the container is hidden and the main WebView shows again.
     */
    private fun pop() {
        val view = webViewStack.pop()
        view.visibility = View.GONE
        binding?.webViewContainer?.removeView(view)
        view.destroy()
        if (webViewStack.isEmpty()) {
            binding?.webViewContainer?.visibility = View.GONE
        }
    }

    /**
     * Skips the pop once state is saved, so it does not throw when called late.
     */
    internal fun popBackStack() {
        val fm = requireActivity().supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack()
        }
    }

    /**
     * If the binding is gone the view is neither added nor pushed, keeping container and stack in
     * step.
     */
    private fun push(view: WebView) {
        binding?.webViewContainer?.let {
            it.addView(
                view,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            it.visibility = View.VISIBLE
            webViewStack.push(view)
        }
    }

    private fun setProgressVisibility(visibility: Int) {
        binding?.progress?.root?.visibility = visibility
    }

    /**
     * Events are recorded against the attached context with isCustomAction false.
     */
    internal fun logEvent(name: String, args: JSONObject? = null) {
        Log.add(attachedContext,
            LogEvent(
                name = name,
                parameters = args,
                isCustomAction = false
            )
        )
    }

    /**
     * Mirrors the close button: logs the same event, pops if allowed, then reports the result.
     */
    override fun onBackPressed() {
        logEvent("click.verify.identification.close")
        val fm = requireActivity().supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack()
        }

        listener?.invoke(
            if (isIdentityVerified) Result.successResult else Result.canceledResult, state
        )
    }

    /**
     * Class-level values, only read here, so whatever a previous verification left in them carries
     * over to the next fragment unless written again.
     */
    companion object {
        var state: String? = null
        var isIdentityVerified: Boolean = false
    }
}
