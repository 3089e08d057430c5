package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/** The refresh on the app's return to the foreground: its outcome is traced. */
internal class AccessTokenRefreshCallback(private val context: Context) : (Result) -> Unit {
    override fun invoke(result: Result) =
        Logger.trace(LogLevel.INFO, "Auth.activate", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))
}
