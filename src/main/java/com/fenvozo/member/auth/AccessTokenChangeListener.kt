package com.fenvozo.member.auth

import android.content.Context

/** Told when the current access token changed (refresh, link, game profile): stores it again and updates what the logs know. */
internal class AccessTokenChangeListener(private val context: Context) : () -> Unit {
    override fun invoke() {
        Auth.accessToken?.let { Auth.setAccessToken(context, it, false) }
    }
}
