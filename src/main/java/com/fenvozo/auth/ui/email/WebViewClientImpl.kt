package com.fenvozo.auth.ui.email

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A web screen's page events: links go through the screen's URL rules and the spinner shows while
 * a page loads; on the web screen a loaded page also updates the back/forward buttons and is
 * logged.
 */
internal open class WebViewClientImpl(
    private val handleUrl: (Uri) -> Boolean,
    private val setProgressVisibility: (Int) -> Unit,
    private val fragment: WebViewFragment? = null,
) : WebViewClient() {
    constructor(fragment: WebViewFragment) : this(fragment::handleShouldOverrideUrlLoading, fragment::setProgressVisibility, fragment)

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url ?: return false
        return handleUrl(uri)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        setProgressVisibility(View.VISIBLE)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        setProgressVisibility(View.GONE)
        fragment?.handleOnPageFinished(view)
        fragment?.addLogEvent(fragment.transactionId, url)
    }
}
