package com.fenvozo.iap.google

import android.webkit.WebChromeClient

/** The repayment page's chrome client: the platform's default handling. */
internal class WebChromeClientImpl : WebChromeClient()
