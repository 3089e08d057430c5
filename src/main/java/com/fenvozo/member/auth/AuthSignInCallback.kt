package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Takes a guest's sign-in answer into its access token (keeping the recall token and game profile); the holder is told. */
internal class AuthSignInCallback(private val accessToken: AccessToken, private val context: Context, private val callback: (Result) -> Unit) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, tokenJson: JSONObject) {
        if (result.isSuccessful) {
            tokenJson.putIgnoreException("recall_token", accessToken.recallToken)
            val savedGameProfile = accessToken.user.savedGameProfile
            accessToken.parseJsonObject(tokenJson)
            accessToken.user.savedGameProfile = savedGameProfile
            accessToken.accessTokenChangedListener?.invoke()
            Auth.runTokenRefreshTimer(context)
        }
        callback(result)
    }
}
