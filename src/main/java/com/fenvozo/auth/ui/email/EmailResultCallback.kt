package com.fenvozo.auth.ui.email

import android.content.Context
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result

/**
 * The end of an Email call that answers a Result: it is traced and logged under the call's name
 * (with captcha.verify when the call carried a Captcha-Token header), then the listener gets it on
 * the UI thread.
 */
internal class EmailResultCallback(
    private val context: Context,
    private val name: String,
    private val listener: (Result) -> Unit,
    private val userInfo: Map<String, Any?>? = null
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        Logger.trace(LogLevel.INFO, name, logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))
        Email.logEvent(context = context, eventName = name, result = result)
        if (Email.checkCaptcha(userInfo)) {
            Email.logEvent(context = context, eventName = "captcha.verify", result = result, type = "changePassword")
        }
        ThreadHelper.runOnUiThread { listener(result) }
    }
}
