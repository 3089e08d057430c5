/*
 * Connects a WebView's page lifecycle to its ManageDevicesFragment. The page start and finish
 * callbacks log the URL and switch both the fragment's visibility property and its progress view,
 * shown while a page loads and hidden once it finishes. Load and SSL errors are only logged, at
 * ERROR level. For request-based loads, the fragment decides whether the WebView skips loading the
 * URL.
 */
package com.fenvozo.auth.ui.guid

import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList

class ManageDevicesWebViewClient(private val fragment: ManageDevicesFragment) : WebViewClient() {
    override fun onPageFinished(view: WebView, urlOnPageFinished: String?) {
        super.onPageFinished(view, urlOnPageFinished)
        Logger.trace(
            name = "${fragment.tag}.onPageFinished",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to urlOnPageFinished)
        )
        fragment.visibility = View.GONE
        // The safe calls skip hiding the progress view when the fragment's binding is already
        // gone, for example after its view is destroyed.
        fragment.binding?.progress?.root?.visibility = View.GONE
    }

    override fun onPageStarted(view: WebView?, urlOnPageStarted: String?, favicon: Bitmap?) {
        super.onPageStarted(view, urlOnPageStarted, favicon)
        Logger.trace(
            name = "${fragment.tag}.onPageStarted",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("url" to urlOnPageStarted)
        )
        fragment.visibility = View.VISIBLE
        fragment.binding?.progress?.root?.visibility = View.VISIBLE
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Logger.trace(
            level = LogLevel.ERROR,
            name = "${fragment.tag}.onReceivedError",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("error" to error.toString())
        )
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The base implementation cancels the load, so a page with a certificate problem is not
        // shown; this override only adds logging.
        super.onReceivedSslError(view, handler, error)
        Logger.trace(
            level = LogLevel.ERROR,
            name = "${fragment.tag}.onReceivedSslError",
            tags = logTagList(LogTag.WEBVIEW),
            data = mapOf("error" to error.toString())
        )
    }

    @Deprecated("Deprecated in Java", ReplaceWith("false"))
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A true result from the fragment stops the WebView from loading the request.
        return fragment.handleShouldOverrideUrlLoading(request.url)
    }
}
