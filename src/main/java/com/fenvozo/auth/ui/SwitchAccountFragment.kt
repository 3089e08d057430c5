/*
 * Shows an account-switching web page in a fragment, using the binding's main WebView plus a stack
 * of pop-up WebViews layered in a container above it. When a page opens a new window, a new
 * WebView is configured the same way and pushed onto webViewStack. Closing a window pops it;
 * closing when no pop-ups remain pops the fragment and reports a result. The close button, the
 * back press and the window close each report success or canceled through listener, based on the
 * companion flag isSwitchAccountCompleted. File-chooser requests go through an activity-result
 * launcher that hands the chosen URIs back to the pending fileCallback.
 */
package com.fenvozo.auth.ui

import android.app.Activity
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
import org.json.JSONObject
import java.net.URISyntaxException
import java.util.Stack

class SwitchAccountFragment : Fragment(), FragmentBackListener {

    private val tag = "SwitchAccountFragment"

    private var binding: StoveAuthUiCommonWebViewBinding? = null
    /**
     * Holds only pop-up windows, with the topmost last; the main WebView is never in it, so an
     * empty stack means the main page is showing.
     */
    val webViewStack = Stack<WebView>()
    var listener: ((result: Result) -> Unit)? = null
    /**
     * At most one chooser callback is pending at a time; it is set in onShowFileChooser and
     * cleared by the launcher before a value is delivered.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var attachedContext: Context
    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * constructed.
     */
    val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val resultCode = result.resultCode
        val data = result.data

        Logger.trace(name = "$tag.registerForActivityResult", data = mapOf(
            "result_code" to resultCode,
            "intent" to data
        ))

        // A result that arrives with no pending callback is only logged.
        if (fileCallback != null) {
            val results: Array<Uri>?

            // Remove last callback value
            val uploadMessage = fileCallback
            // Cleared before delivery, so a later chooser request never reaches this callback a
            // second time.
            fileCallback = null

            if (result.resultCode == Activity.RESULT_OK) {
                val clipData = data?.clipData
                // A multi-select result comes in clipData; for example, three picked files give
                // itemCount 3 and an array of three URIs. A single pick falls back to parseResult,
                // which reads the intent data.
                results = if (clipData != null) {
                    val uriList: MutableList<Uri> = ArrayList()
                    for (clipDataPosition in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(clipDataPosition).uri!!
                        uriList.add(uri)
                    }
                    uriList.toTypedArray()
                } else {
                    WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                }
            } else {
                // A null value tells the WebView that nothing was chosen, which ends the page's
                // file request.
                results = null
            }
            uploadMessage!!.onReceiveValue(results)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Kept so that logging, orientation updates and intent launches from WebView callbacks
        // have a context.
        attachedContext = context
    }

    override fun onBackPressed() {
        logEvent("click.switch.account.close")
        val fragmentManager = requireActivity().supportFragmentManager
        // Popping after the state is saved would throw, so the pop is skipped then, but the
        // listener is still told the result.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(
            if (isSwitchAccountCompleted) {
                Result.successResult
            } else {
                Result.canceledResult
            }
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        binding?.setOrientation(newConfig.orientation)

        // Detaching and re-attaching rebuilds the view, so onCreateView and onViewCreated run
        // again: the stack is cleared and the page reloads in the new orientation.
        requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Falls back to portrait when no context is available.
        val orientation = context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        return StoveAuthUiCommonWebViewBinding.inflate(inflater, container, false).apply {
            setOrientation(orientation)
            binding = this
        }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Timers are shared by every web view of the app, so they are resumed; then the pop-up
        // web views and the main web view are destroyed
        getWebView()?.resumeTimers()
        while (webViewStack.isNotEmpty()) {
            pop()
        }
        // The main view is destroyed last, after every pop-up has been removed and destroyed.
        getWebView()?.destroy()
    }

    override fun onPause() {
        super.onPause()

        // Pause the top-most web view
        with(if (webViewStack.isNotEmpty()) webViewStack.peek() else getWebView()) {
            // pauseTimers is global to all WebViews in the process, which is why onResume and
            // onDestroyView both resume the timers.
            this?.onPause()
            this?.pauseTimers()
        }
    }

    override fun onResume() {
        super.onResume()

        with(if (webViewStack.isNotEmpty()) webViewStack.peek() else getWebView()) {
            this?.onResume()
            this?.resumeTimers()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts from an empty stack and a hidden container, so only the main view is visible
        // after the view is rebuilt.
        webViewStack.clear()
        binding?.webViewContainer?.removeAllViews()
        binding?.webViewContainer?.visibility = View.GONE

        getWebView()?.settings?.let {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true

            // Together with multiple-window support, this lets window.open from the page reach
            // onCreateWindow.
            it.javaScriptCanOpenWindowsAutomatically = true
            it.setSupportMultipleWindows(true)
        }

        // The page reaches the interface under the name _StoveJSBridge; its callback is bound to
        // this fragment and to the main view.
        getWebView()?.addJavascriptInterface(
            getStoveJavaScriptInterface(getWebView()),
            "_StoveJSBridge"
        )
        getWebView()?.webChromeClient = getWebChromeClient()
        getWebView()?.webViewClient = getWebViewClient()

        // Load switch account page
        val url = Constants.get(
            key = "switch_account_url",
            defValue = "https://accounts.example/myinfo/myaccount/switch_id"
        )

        Logger.trace(name = "$tag.onViewCreated", data = mapOf("url" to url))

        getWebView()?.loadUrl(url)

        binding?.closeButton?.setOnClickListener(::onCloseClicked)

        // Override back pressed events
        stoveBackPressed(BackPressedHandler(listener = this))
    }

    private fun getWebView(): WebView? = binding?.webView

    private fun getStoveJavaScriptInterface(view: WebView?): JavaScriptInterface =
        JavaScriptInterface(
            requireActivity(),
            WebViewCallback(this, view)
        )

    private fun getWebChromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Returning false declines the new window.
            if (resultMsg == null) return false
            val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
            val context = view?.context ?: return false

            // Open the new window on top of the current one
            val newWebView = WebView(context)
            newWebView.settings.javaScriptEnabled = true
            newWebView.settings.domStorageEnabled = true
            newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
            newWebView.settings.setSupportMultipleWindows(true)
            // Each pop-up gets its own bridge and clients, so a pop-up can open further pop-ups
            // that stack on top of it.
            newWebView.addJavascriptInterface(getStoveJavaScriptInterface(newWebView), "_StoveJSBridge")
            newWebView.webChromeClient = getWebChromeClient()
            newWebView.webViewClient = getWebViewClient()
            push(newWebView)

            // The new window is connected only once the transport carries the new view and the
            // message is sent.
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView?) {
            // The window argument is not checked; the topmost pop-up is removed. With no pop-ups
            // left, the main page has closed itself, so the fragment is popped and the result is
            // reported.
            if (webViewStack.isNotEmpty()) {
                pop()
            } else {
                popBackStack()
                listener()
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning false when no intent can be built makes the WebView drop the chooser
            // request.
            val intent = fileChooserParams?.createIntent() ?: return false
            // Any earlier pending callback is answered with null before it is replaced.
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            startActivityForResult.launch(intent)
            return true
        }
    }

    private fun getWebViewClient(): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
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

    // Returns true when the url is handled outside of the web view
    private fun handleShouldOverrideUrlLoading(uri: Uri): Boolean {
        Logger.trace(
            name = "$tag.handleShouldOverrideUrlLoading",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to uri.toString())
        )

        // Both custom schemes return true even when enable_action_view is off, so the WebView
        // never tries to load them.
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
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        // The BROWSABLE category is added and the component and selector are
                        // cleared, so only activities that accept browsable view intents can
                        // receive it.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        com.fenvozo.base.util.Utils.startActivityIfPossible(context, intent!!)
                    }
                } catch (e: URISyntaxException) {
                    Logger.trace(
                        LogLevel.ERROR,
                        "$tag.handleShouldOverrideUrlLoading",
                        logTagList(LogTag.WEBVIEW),
                        mapOf("url" to uri),
                        e
                    )
                }
                return true
            }
        }

        // http and https URLs load in the WebView; any other scheme, such as mailto, is handed to
        // ACTION_VIEW.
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
     * Reports the same success-or-canceled result as the close paths; it is called after the last
     * window closes.
     */
    internal fun listener() {
        listener?.invoke(
            if (isSwitchAccountCompleted) {
                Result.successResult
            } else {
                Result.canceledResult
            }
        )
    }

    /**
     * The caller must ensure the stack is not empty, because Stack.pop throws on an empty stack.
     * Hiding the container after the last pop-up reveals the main view.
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

    internal fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    private fun push(view: WebView) {
        // With no binding, the view is neither added nor pushed, so the stack stays in step with
        // the container's children.
        binding?.webViewContainer?.let {
            it.addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            it.visibility = View.VISIBLE
            webViewStack.push(view)
        }
    }

    private fun setProgressVisibility(visibility: Int) {
        // The overlay is shared, so loads in pop-ups toggle it as well as loads in the main view.
        binding?.progress?.root?.visibility = visibility
    }

    private fun onCloseClicked(view: View) {
        logEvent("click.switch.account.close")
        val fragmentManager = requireActivity().supportFragmentManager
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(
            if (isSwitchAccountCompleted) {
                Result.successResult
            } else {
                Result.canceledResult
            }
        )
    }

    private fun logEvent(actionName: String, actionValue: JSONObject? = null) {
        Log.add(
            attachedContext,
            LogEvent(
                name = actionName,
                parameters = actionValue,
                isCustomAction = false
            )
        )
    }

    companion object {

        /**
         * It lives in the companion, so every instance shares it and it survives view rebuilds;
         * each close path reads it to choose between success and canceled.
         */
        var isSwitchAccountCompleted = false
    }
}
