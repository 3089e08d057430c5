package com.fenvozo.auth.facebook

import android.app.Activity
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.fenvozo.base.result.Result
import org.json.JSONArray

/*
 * FacebookLoginActivity's outcomes, run once it is destroyed, and the provider's hand-offs: each
 * ends in FacebookProvider.loginResult.
 */

internal object CancelCallback : () -> Unit {
    override fun invoke() = FacebookProvider.loginResult(Result.canceledResult, mapOf())
}

/** Destroyed without finishing itself: the login did not end, a cancel. */
internal typealias DestroyCallback = CancelCallback

internal class ErrorCallback(private val error: FacebookException) : () -> Unit {
    override fun invoke() = FacebookProvider.loginResult(FacebookProvider.getFacebookServerError(error.message ?: error.toString()), mapOf())
}

/**
 * The login's token and the ids the person has in the business's other apps (me/ids_for_business)
 * make the sign-in map; then the login activity closes.
 */
internal class SuccessCallback(private val token: AccessToken, private val activity: Activity) : (JSONArray) -> Unit {
    override fun invoke(ids: JSONArray) {
        val map = mapOf("user_id" to token.userId, "token" to token.token, "fb_account_list" to ids.toString())
        FacebookProvider.loginResult(Result.successResult, map)
        activity.finish()
    }
}

/** Keeps the signed-in map on the provider, so its next login needs no UI. */
internal class MapCallback(private val provider: FacebookProvider) : (Map<String, String>) -> Unit {
    override fun invoke(map: Map<String, String>) {
        provider.map = map
    }
}

internal class ResultRunnable(
    private val listener: (Result, Map<String, String>) -> Unit,
    private val result: Result,
    private val map: Map<String, String>
) : () -> Unit {
    override fun invoke() = listener(result, map)
}
