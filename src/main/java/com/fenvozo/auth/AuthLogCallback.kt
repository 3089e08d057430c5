package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log

/** After an auth log event is added: events of the signed-in session (flag) are sent at once. */
internal class AuthLogCallback(private val flag: Boolean, private val context: Context) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (flag && result.isSuccessful) Log.flush(context)
    }
}
