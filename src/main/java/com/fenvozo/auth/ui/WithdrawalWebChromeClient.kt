/*
 * Wires WithdrawalFragment's context, web view stack, push, pop, bridge and client factories into
 * WebViewChromeClient.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.WebViewChromeClient

/** The withdrawal page's window events, as on the web screen. */
internal class WithdrawalWebChromeClient(fragment: WithdrawalFragment) : WebViewChromeClient(
    { fragment.attachedContext }, fragment.webViewStack, fragment::push, fragment::pop,
    fragment::getStoveJavaScriptInterface, { fragment.getWebChromeClient() to fragment.getWebViewClient() },
    { callback, intent ->
        fragment.filePathCallback = callback
        // The chooser callback is stored on the fragment before the chooser intent is launched.
        fragment.startActivityForResult.launch(intent)
    })
