package com.fenvozo.auth

import org.json.JSONObject

/** Told by the user when the platform gave a new token for it (link, recall token): the access token takes it. */
internal class TokenChangedListener(private val accessToken: AccessToken) : (JSONObject) -> Unit {
    override fun invoke(tokenJson: JSONObject) {
        accessToken.parseFromJSONObjectAndSetGameProfile(tokenJson)
        accessToken.accessTokenChangedListener?.invoke()
    }
}
