package com.fenvozo.push.firebase

import android.content.Context
import com.fenvozo.base.result.Result

/** After login: a fetched token is registered with the platform. */
internal class RegisterTokenCallback(private val firebase: Firebase, private val context: Context) : (Result, String?) -> Unit {
    override fun invoke(result: Result, token: String?) {
        if (result.isSuccessful && token != null) {
            firebase.registerPush(context, token) {}
        }
    }
}
