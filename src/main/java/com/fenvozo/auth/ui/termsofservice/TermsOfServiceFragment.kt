/*
 * Shows a terms-of-service page inside a WebView and reports how the user left it. The caller sets
 * url, providerCode and listener before the view is created. onCreateView picks one of two
 * layouts, and onViewCreated sets up the WebView, registers a JavaScript bridge and loads url. The
 * WebView client keeps http(s) pages inside the WebView and hands other schemes to the system. The
 * back button and the close button each write a click log, pop the back stack if allowed, and call
 * listener with a different result. progressVisibility is kept across view recreation, so the
 * spinner state survives orientation changes.
 */
package com.fenvozo.auth.ui.termsofservice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.Utils
import com.fenvozo.auth.ui.WebViewJsCallback
import com.fenvozo.auth.ui.databinding.StoveAuthUiTermsOfServiceBinding
import com.fenvozo.auth.ui.databinding.StoveAuthUiTermsOfServiceSmallBinding
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils as BaseUtils
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class TermsOfServiceFragment : Fragment, FragmentBackListener {

    /**
     * Only one binding is assigned per onCreateView, chosen by display size, so code reads them
     * with ?: and prefers the small one.
     */
    private var portraitBinding: StoveAuthUiTermsOfServiceBinding? = null
    private var smallBinding: StoveAuthUiTermsOfServiceSmallBinding? = null
    /**
     * Last recorded spinner visibility, reapplied in onViewCreated after the view is rebuilt.
     */
    private var progressVisibility: Int = View.GONE
    private val logTag = "TermsOfServiceFragment"
    private val webView: WebView? get() = smallBinding?.webView ?: portraitBinding?.webView
    /**
     * Assigned in onAttach, so every use below needs the fragment to be attached.
     */
    private lateinit var attachedContext: Context

    /**
     * Besides being loaded, its substrings "type=join", "is_link=Y" and "service_id=" drive the
     * log parameters; when it is null, nothing is loaded and no click log is written.
     */
    var url: String? = ""

    constructor() {
        // default constructor
    }

    // Sent as "join_method" in click logs
    var providerCode: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedContext = context
    }

    override fun onBackPressed() {
        // For example, a url containing "type=join" logs userinfo_reason "signup", and any other
        // url logs "signin".
        url?.also {
            val userinfoReason =
                if (it.contains("type=join")) "signup" else "signin"

            val params = JSONObject().apply {
                putIgnoreException("userinfo_reason", userinfoReason)
            }

            addLog("click.terms.cancel", params)
        }

        Logger.trace(
            LogLevel.DEBUG,
            logTag,
            logTagList(LogTag.CLICK, LogTag.CANCEL),
        )

        val fragmentManager = this.requireActivity().supportFragmentManager
        // Popping after state is saved would throw, so the pop is skipped then, but the listener
        // is still told.
        if (fragmentManager.isStateSaved.not()) {
            fragmentManager.popBackStack()
        }
        listener?.invoke(Result.canceledResult, emptyList())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Utils.contextOrientationUpdate(attachedContext, newConfig.orientation)
        portraitBinding?.setOrientation(newConfig.orientation)
        smallBinding?.setOrientation(newConfig.orientation)
        // Detaching and reattaching rebuilds the view, so onCreateView inflates again for the new
        // orientation and onViewCreated reloads url.
        this.requireActivity().supportFragmentManager.beginTransaction().detach(this).attach(this).commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Determine the layout to use based on the display size in the game config,
        // falling back to the "display_size" value in meta data
        // - go to "small" layout if set to "small"
        // - otherwise go to default layout
        val isSmallDisplaySize = try {
            val data = Constants.get("game_config", "{}")
            var displaySize = JSONObject(data).optString("stove_auth_ui_display_size")

            if (displaySize.isNullOrEmpty()) {
                displaySize = attachedContext.packageManager.getApplicationInfo(
                    attachedContext.packageName,
                    PackageManager.GET_META_DATA,
                ).metaData?.getString("com.fenvozo.auth.ui.display_size")
            }

            displaySize == "small"
        } catch (e: JSONException) {
            false
        }

        return if (isSmallDisplaySize) {
            val binding = StoveAuthUiTermsOfServiceSmallBinding.inflate(inflater, container, false)
            // Falls back to portrait when the context or its configuration is unavailable.
            binding.setOrientation(context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT)

            smallBinding = binding
            binding.root
        } else {
            val binding = StoveAuthUiTermsOfServiceBinding.inflate(inflater, container, false)
            binding.setOrientation(context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT)

            portraitBinding = binding
            binding.root
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.trace(
            LogLevel.INFO,
            logTag,
            logTagList(LogTag.VIEW),
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history in the fragment bundle, and onViewStateRestored reads it
        // back.
        webView?.saveState(outState)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val imm = attachedContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes any keyboard left open by the previous screen.
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        // Reapplies the remembered visibility without recording it again.
        setProgressVisibility(progressVisibility, false)

        val closeButton = smallBinding?.closeButton ?: portraitBinding?.closeButton
        closeButton?.setOnClickListener {
            onCloseClicked(it)
        }

        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        // Allowing script-opened windows lets the page call window.close, which reaches
        // onCloseWindow in the chrome client and pops this fragment.
        settings?.setJavaScriptCanOpenWindowsAutomatically(true)
        settings?.setSupportMultipleWindows(true)

        webView?.let {
            // Pages reach the bridge under the name "_StoveJSBridge"; its callback holds both this
            // WebView and this fragment.
            it.addJavascriptInterface(
                JavaScriptInterface(requireActivity(), WebViewJsCallback(it, this)),
                "_StoveJSBridge",
            )
        }

        webView?.setWebChromeClient(getWebChromeClient(this))
        webView?.setWebViewClient(getWebViewClient())

        Logger.trace(
            name = "$logTag.onViewCreated",
            data = mapOf("url" to url),
        )

        // Shown before loading and hidden again by onPageFinished.
        setProgressVisibility(View.VISIBLE)

        url?.also {
            // The force-dark strategy is set only where the WebView supports that feature, and
            // before the page loads.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(settings!!, 0)
            }
            webView?.loadUrl(it)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            webView?.restoreState(savedInstanceState)
        }
    }

    /**
     * Pass saveVisibility false to change the spinner without overwriting the remembered state.
     */
    internal fun setProgressVisibility(visibility: Int, saveVisibility: Boolean = true) {
        if (saveVisibility) {
            this.progressVisibility = visibility
        }
        portraitBinding?.progress?.root?.visibility = visibility
        smallBinding?.progress?.root?.visibility = visibility
    }

    private fun onCloseClicked(view: View) {
        url?.also {
            val userinfoReason =
                if (it.contains("type=join")) "signup" else "signin"
            val type = if (it.contains("type=join")) "join" else null
            val isLink = if (it.contains("is_link=Y")) "Y" else "N"
            val serviceId = Utils.stoveServiceId()
            // For example, a url with "type=join&is_link=Y&service_id=<id>", where <id> matches
            // stoveServiceId, logs signup, type join, is_link Y and stove_join "true". Without
            // "type=join", stove_join is "false" and type is null.
            val stoveJoin = if (it.contains("type=join") && it.contains("service_id=$serviceId")) {
                "true"
            } else {
                "false"
            }

            val params = JSONObject().apply {
                putIgnoreException("userinfo_reason", userinfoReason)
                putIgnoreException("type", type)
                putIgnoreException("is_link", isLink)
                putIgnoreException("stove_join", stoveJoin)
            }

            addLog("click.terms.close", params)
        }

        Logger.trace(
            LogLevel.DEBUG,
            logTag,
            logTagList(LogTag.CLICK, LogTag.CANCEL),
        )

        val fragmentManager = this.requireActivity().supportFragmentManager
        if (fragmentManager.isStateSaved.not()) {
            fragmentManager.popBackStack()
        }
        // Unlike back, which reports canceledResult, closing reports EmailUI.closeAllResult, so
        // the listener can tell the two exits apart.
        listener?.invoke(EmailUI.closeAllResult, emptyList())
    }

    /**
     * Gets the outcome and a list of terms data; the exits shown here always pass an empty list.
     */
    var listener: ((Result, List<TermsOfServiceData>) -> Unit)? = null

    internal fun addLog(event: String, params: JSONObject) {
        // Adds join_method to the caller's params object in place, and only when providerCode is
        // non-empty.
        providerCode?.let {
            if (it.isNotEmpty()) {
                params.putIgnoreException(
                    "join_method",
                    it,
                )
            }
        }
        Log.add(attachedContext, LogEvent(event, parameters = params))
    }

    private fun handleShouldOverrideUrlLoading(uri: Uri): Boolean {
        Logger.trace(
            name = "$logTag.handleShouldOverrideUrlLoading",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to uri.toString()),
        )

        // The return value tells the WebView whether the load is handled here: true stops the
        // WebView from loading it, false lets it load.
        when (uri.scheme) {
            "stovewebs" -> {
                // Open the page over https outside the web view
                val context = attachedContext
                // When enable_action_view is off, nothing is launched, but true is still returned,
                // so the WebView never loads the custom scheme.
                if (Constants.get("enable_action_view", true)) {
                    val intent = Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme("https").build())
                    BaseUtils.startActivityIfPossible(context, intent)
                }
                return true
            }
            "intent" -> {
                return try {
                    val context = attachedContext
                    if (Constants.get("enable_action_view", true)) {
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing component and selector stops the page from naming a specific
                        // target. The intent then resolves only by implicit matching with the
                        // BROWSABLE category.
                        intent.component = null
                        intent.selector = null
                        BaseUtils.startActivityIfPossible(context, intent)
                    }
                    true
                } catch (e: URISyntaxException) {
                    Logger.trace(
                        LogLevel.ERROR,
                        "$logTag.handleShouldOverrideUrlLoading",
                        logTagList(LogTag.WEBVIEW),
                        exception = e,
                    )
                    // A malformed intent URI is logged and still consumed, so the WebView does not
                    // try to load it.
                    true
                }
            }
        }

        // http and https URLs stay inside the WebView.
        if (URLUtil.isNetworkUrl(uri.toString())) {
            return false
        }

        // Hand any other scheme to the system
        val context = attachedContext
        // Any other scheme, such as mailto or tel, goes to whatever app the system resolves.
        if (Constants.get("enable_action_view", true)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            BaseUtils.startActivityIfPossible(context, intent)
        }
        return true
    }

    /**
     * Flattens services into one list of contents. For example, [{service_id:"a",
     * contents_list:[c1,c2]}, {service_id:"b"}] yields up to two entries tagged "a", one for each
     * content that TermsOfServiceData.from accepts. "b" is skipped because it has no
     * contents_list. A missing service_id becomes "", and a non-object element makes getJSONObject
     * throw JSONException.
     */
    internal fun parseTermsOfServiceDataList(array: JSONArray): List<TermsOfServiceData> {
        val list = ArrayList<TermsOfServiceData>()
        for (i in 0 until array.length()) {
            val service = array.getJSONObject(i)
            val serviceId = service.optString("service_id")
            val contentsList = service.optJSONArray("contents_list") ?: continue
            for (j in 0 until contentsList.length()) {
                val contentInfo = contentsList.getJSONObject(j)
                TermsOfServiceData.from(serviceId, contentInfo)?.let {
                    list.add(it)
                }
            }
        }
        return list
    }

    /**
     * Uses the same saved-state guard as the close and back paths, but does not call the listener.
     */
    internal fun popBackStack() {
        val fragmentManager = this.requireActivity().supportFragmentManager
        if (fragmentManager.isStateSaved.not()) {
            fragmentManager.popBackStack()
        }
    }

    private fun getWebChromeClient(fragment: TermsOfServiceFragment): WebChromeClient = object : WebChromeClient() {
        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)
            fragment.popBackStack()
        }
    }

    private fun getWebViewClient(): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A missing request returns false, so the WebView handles the load itself.
            val uri = request?.url ?: return false
            return handleShouldOverrideUrlLoading(uri)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Also records GONE, so a rebuilt view does not show the spinner again.
            setProgressVisibility(View.GONE)
        }
    }

    companion object
}
