package com.fenvozo.member.auth

/** Told by the user when its game profile changed: the access token's holder is told in turn. */
internal class GameProfileChangedListener(private val accessToken: AccessToken) : () -> Unit {
    override fun invoke() {
        accessToken.accessTokenChangedListener?.invoke()
    }
}
