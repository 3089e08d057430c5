/*
 * Hosts a captcha page whose outcome reaches the caller through the stored listener. The caller
 * sets the site key and listener before the view is created, since onViewCreated builds the URL
 * from siteKey at that moment. A progress overlay shows until a page finishes loading. The close
 * button and back both go through cancel, which pops the fragment and then notifies.
 */
package com.fenvozo.auth.ui.captcha

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.fenvozo.auth.ui.CaptchaJsBridge
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.auth.ui.databinding.StoveAuthUiCaptchaWebBinding
import com.fenvozo.auth.ui.email.JavaScriptInterface
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

/**
 * The captcha page (setting captcha_url, with the site key and language) in a WebView. Its bridge
 * (CaptchaJsBridge) hands the listener the captcha token when the page reports captchaValidated;
 * close and back cancel.
 */
internal class CaptchaWebFragment : Fragment(), FragmentBackListener {
    /**
     * Set only between onCreateView and onDestroyView, and null outside that span so the views are
     * not held after destruction.
     */
    private var binding: StoveAuthUiCaptchaWebBinding? = null
    /**
     * Read only in onViewCreated, so a later setSiteKey does not change a page that is already
     * loaded.
     */
    private var siteKey = ""
    private var resultListener: ((Result, String?) -> Unit)? = null

    /** Hears the page's outcome: success with the token, or a cancel with none. */
    val listener: ((Result, String?) -> Unit)? get() = resultListener

    fun setSiteKey(siteKey: String) {
        this.siteKey = siteKey
    }

    fun setListener(listener: (Result, String?) -> Unit) {
        resultListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return StoveAuthUiCaptchaWebBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        binding.closeButton.setOnClickListener { cancel() }
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // CaptchaWebFragment hands CaptchaJsBridge itself and the WebView, and page calls reach
        // the bridge under JavaScriptInterface.INTERFACE_NAME.
        webView.addJavascriptInterface(JavaScriptInterface(requireActivity(), CaptchaJsBridge(this, webView)), JavaScriptInterface.INTERFACE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.root.visibility = View.GONE
            }
        }
        // The overlay is shown before loadUrl, and the client above hides it when the page
        // finishes.
        binding.progress.root.visibility = View.VISIBLE
        val lang = Localization.getLanguageString(requireContext())
        // With lang "en" and site key "k", the URL is captcha_url followed by
        // "?site_key=k&lang=en"; neither value is URL-encoded here.
        val url = Constants.get("captcha_url", "https://captcha.example") + "?site_key=$siteKey&lang=$lang"
        Logger.trace(LogLevel.INFO, TAG, logTagList(LogTag.WEBVIEW), mapOf("site_key" to siteKey))
        webView.loadUrl(url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onBackPressed() = cancel()

    private fun cancel() {
        Logger.trace(LogLevel.DEBUG, TAG, logTagList(LogTag.CLICK, LogTag.CANCEL))
        // The pop is requested before the listener runs, so the listener sees this fragment
        // already leaving the stack.
        popBackStack()
        listener?.invoke(Result.canceledResult, null)
    }

    fun popBackStack() {
        val fragmentManager = requireActivity().supportFragmentManager
        // Popping after the state is saved would throw, so the pop is skipped and the fragment
        // stays on the stack.
        if (!fragmentManager.isStateSaved) {
            fragmentManager.popBackStack()
        }
    }

    /** A log event the page asked for. */
    fun addLog(name: String, params: JSONObject) {
        Log.add(requireContext(), LogEvent(name, parameters = params))
    }

    private companion object {
        const val TAG = "CaptchaWebFragment"
    }
}
