package com.fenvozo.auth.ui.email

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Stack

/**
 * A web screen's window events: a page's new window opens as a popup WebView stacked over the
 * page (with the screen's bridge and clients), closing it removes it, and a file input opens the
 * system chooser. Built from the screen's members, so the other web screens use it too.
 */
internal open class WebViewChromeClient(
    private val context: () -> Context,
    private val webViewStack: Stack<WebView>,
    private val push: (WebView) -> Unit,
    private val pop: () -> Unit,
    private val bridge: (WebView) -> JavaScriptInterface,
    private val clients: () -> Pair<WebChromeClient, WebViewClient>,
    private val chooseFile: (ValueCallback<Array<Uri>>?, Intent) -> Unit,
) : WebChromeClient() {
    constructor(fragment: WebViewFragment) : this(
        fragment::requireContext, fragment.webViewStack, fragment::push, fragment::pop,
        fragment::getStoveJavaScriptInterface, { fragment.getWebChromeClient() to fragment.getWebViewClient() },
        { callback, intent ->
            fragment.fileChooserCallback = callback
            fragment.startActivityForResult.launch(intent)
        })

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val newWebView = WebView(context())
        newWebView.settings.javaScriptEnabled = true
        newWebView.settings.domStorageEnabled = true
        newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        newWebView.settings.setSupportMultipleWindows(true)
        newWebView.addJavascriptInterface(bridge(newWebView), JavaScriptInterface.INTERFACE_NAME)
        val (chromeClient, webViewClient) = clients()
        newWebView.webChromeClient = chromeClient
        newWebView.webViewClient = webViewClient
        push(newWebView)
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        if (webViewStack.isNotEmpty()) {
            pop()
        }
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        val intent = fileChooserParams?.createIntent() ?: return false
        chooseFile(filePathCallback, intent)
        return true
    }
}
