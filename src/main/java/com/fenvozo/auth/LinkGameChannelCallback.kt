package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Takes a link or unlink answer (the user's new token, with its providers) into the user's access token. */
internal class LinkGameChannelCallback(private val context: Context, private val user: User, private val listener: (Result) -> Unit) : (Result, JSONObject) -> Unit {
    override fun invoke(result: Result, tokenJson: JSONObject) {
        if (result.isSuccessful) user.accessTokenChangedListener?.invoke(tokenJson)
        listener(result)
    }
}
