package com.fenvozo.auth.ui.email

import android.content.Context
import com.fenvozo.base.result.Result

/**
 * The end of a verification-session request: a successful result carries the new session under
 * "session" in its userInfo (the confirm screen checks that session later).
 */
internal class SessionResultCallback(
    context: Context,
    name: String,
    listener: (Result) -> Unit
) : (Result, String) -> Unit {
    private val callback = EmailResultCallback(context, name, listener)

    override fun invoke(result: Result, session: String) =
        callback(if (result.isSuccessful) result.copy(userInfo = mapOf("session" to session)) else result)
}
