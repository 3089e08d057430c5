/*
 * Starts a captcha fetch or reload and hands the outcome to a listener that takes a Result, a
 * device token and a refresh token. Each entry point picks one of two paths on
 * Constants.enableGUID. When it is set, the call is traced and a task is run on the default thread
 * through a runnable. Otherwise the listener is wrapped in an adapter and passed to the captcha
 * object of the member package. addLogEvent turns a Result into a log event.
 */
package com.fenvozo.auth.captcha

import android.content.Context
import com.fenvozo.auth.CaptchaFetchRunnable
import com.fenvozo.auth.CaptchaFetchTask
import com.fenvozo.auth.CaptchaReloadRunnable
import com.fenvozo.auth.CaptchaReloadTask
import com.fenvozo.auth.FetchCallbackAdapter
import com.fenvozo.auth.ReloadCallbackAdapter
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

object Captcha {
    // Records the result of a captcha call as a log event
    internal fun addLogEvent(context: Context, name: String, result: Result) {
        val json = JSONObject()
        json.putIgnoreException("result", result.toJSONObject())
        // Only the JSON payload is filled in, with the result under the single key "result"; every
        // other LogEvent field is null or false.
        Log.add(context, LogEvent(name, null, null, null, json, null, false))
    }

    @JvmStatic
    fun fetch(context: Context, listener: (result: Result, deviceToken: String, refreshToken: String) -> Unit) {
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "Captcha.fetch", logTagList(LogTag.CALL), mapOf("context" to context))
            val task = CaptchaFetchTask(context, listener)
            ThreadHelper.runOnDefaultThread(CaptchaFetchRunnable(task))
        } else {
            // Both paths take the same listener type, and the adapter is what lets the member
            // package call it.
            com.fenvozo.member.auth.captcha.Captcha.fetch(context, FetchCallbackAdapter(listener))
        }
    }

    @JvmStatic
    fun reload(context: Context, listener: (result: Result, deviceToken: String, refreshToken: String) -> Unit) {
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "Captcha.reload", logTagList(LogTag.CALL), mapOf("context" to context))
            val task = CaptchaReloadTask(context, listener)
            // reload follows fetch step for step and differs only in its task, runnable and
            // adapter types.
            ThreadHelper.runOnDefaultThread(CaptchaReloadRunnable(task))
        } else {
            com.fenvozo.member.auth.captcha.Captcha.reload(context, ReloadCallbackAdapter(listener))
        }
    }
}
