package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Takes a refresh (or guest sign-in) answer into the access token; its holder is told of the change. */
internal class RefreshLoginResultCallback(private val accessToken: AccessToken, private val context: Context, private val callback: (Result) -> Unit) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, tokenJson: JSONObject) {
        if (result.isSuccessful) {
            accessToken.parseFromJSONObjectAndSetGameProfile(tokenJson)
            accessToken.accessTokenChangedListener?.invoke()
        }
        callback(result)
    }
}
