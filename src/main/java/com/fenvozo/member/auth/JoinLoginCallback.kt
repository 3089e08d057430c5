package com.fenvozo.member.auth

import android.app.Activity
import com.fenvozo.base.result.Result

/** A registration's new member token becomes the current one; the callback gets it with the login environment. */
internal class JoinLoginCallback(private val activity: Activity, private val callback: (Result, AccessToken?, String?) -> Unit, private val loginEnvironment: String?) : (Result, AccessToken?) -> Unit {
    override fun invoke(result: Result, accessToken: AccessToken?) {
        if (!result.isSuccessful || accessToken == null) return callback(result, null, loginEnvironment)
        Auth.setAccessToken(activity.applicationContext, accessToken)
        callback(result, accessToken, loginEnvironment)
    }
}
