package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.WebViewClientImpl

/** The withdrawal page's page events, as on the web screen. */
internal class WithdrawalWebViewClient(fragment: WithdrawalFragment) :
    WebViewClientImpl(fragment::handleShouldOverrideUrlLoading, fragment::setProgressVisibility)
