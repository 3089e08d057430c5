/*
 * Shows Steam's OpenID sign-in in a WebView and reports once, from onDestroy, through
 * SteamProvider.loginResult. outcome starts as a cancel. Only a callback URL with a non-empty
 * claimed id replaces it with success, so any other way the screen closes reports a cancel.
 */
package com.fenvozo.auth.steam

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fenvozo.base.result.Result

/**
 * Steam's OpenID login page in a WebView. Reaching the callback URL with a claimed id ends the
 * login with {user_id: Steam id, token: the OpenID answer}; leaving the page is a cancel.
 */
class SteamLoginActivity : Activity() {
    private var outcome: Pair<Result, Map<String, String>> = Result.canceledResult to mapOf()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callbackUrl = intent.getStringExtra("callbackUrl").orEmpty()
        val webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // With an empty callbackUrl no page ever matches, so the login page just stays
                // open.
                if (callbackUrl.isEmpty() || !url.startsWith(callbackUrl)) return
                val answer = Uri.parse(url)
                // For example, a claimed id ending in "/id/12345" gives "12345". A value with no
                // slash is kept whole.
                val steamId = answer.getQueryParameter("openid.claimed_id").orEmpty().substringAfterLast('/')
                // The token is the whole encoded query of the return URL.
                if (steamId.isNotEmpty()) outcome = Result.successResult to mapOf("user_id" to steamId, "token" to answer.encodedQuery.orEmpty())
                // The screen finishes even when the id is empty, and then the default cancel is
                // reported.
                finish()
            }
        }
        // identifier_select leaves the choice of account to Steam's page, and return_to sends the
        // answer to callbackUrl.
        val loginUrl = Uri.parse(intent.getStringExtra("loginUrl").orEmpty()).buildUpon()
            .appendQueryParameter("openid.ns", "http://specs.openid.net/auth/2.0")
            .appendQueryParameter("openid.mode", "checkid_setup")
            .appendQueryParameter("openid.return_to", callbackUrl)
            .appendQueryParameter("openid.claimed_id", "http://specs.openid.net/auth/2.0/identifier_select")
            .appendQueryParameter("openid.identity", "http://specs.openid.net/auth/2.0/identifier_select")
            .build()
        webView.loadUrl(loginUrl.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
        SteamProvider.loginResult(outcome.first, outcome.second)
    }
}
