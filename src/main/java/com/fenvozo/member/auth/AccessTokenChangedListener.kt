package com.fenvozo.member.auth

import org.json.JSONObject

/** Told by the user when the platform gave a new token for it (link, recall token): the access token takes it, keeping the game profile. */
internal class AccessTokenChangedListener(private val accessToken: AccessToken) : (JSONObject) -> Unit {
    override fun invoke(tokenJson: JSONObject) {
        val savedGameProfile = accessToken.user.savedGameProfile
        accessToken.parseJsonObject(tokenJson)
        accessToken.user.savedGameProfile = savedGameProfile
        accessToken.accessTokenChangedListener?.invoke()
    }
}
