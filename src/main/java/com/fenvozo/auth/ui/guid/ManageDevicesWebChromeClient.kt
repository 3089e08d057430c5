package com.fenvozo.auth.ui.guid

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.fenvozo.auth.ui.FragmentBackListener
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList

/**
 * The device page's window events: the page closing its window (window.close()) leaves the screen
 * as back does.
 */
internal class ManageDevicesWebChromeClient(
    private val fragment: ManageDevicesFragment,
    private val backListener: FragmentBackListener,
) : WebChromeClient() {
    override fun onCloseWindow(window: WebView?) {
        Logger.trace(name = "${fragment.tag}.onCloseWindow", tags = logTagList(LogTag.WEBVIEW))
        backListener.onBackPressed()
    }
}
