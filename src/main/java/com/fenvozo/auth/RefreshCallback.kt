package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/** The end of AccessToken.refresh: traces and logs the outcome (a "login" of type refresh), then hands it to the listener on the UI thread. */
internal class RefreshCallback(private val accessToken: AccessToken, private val context: Context, private val listener: (Result) -> Unit) : (Result) -> Unit {
    override fun invoke(result: Result) {
        Logger.trace(LogLevel.INFO, "AccessToken.refresh", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))
        accessToken.addLogEvent(context, result)
        ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
    }
}
