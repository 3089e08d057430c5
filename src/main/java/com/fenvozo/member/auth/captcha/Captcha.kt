package com.fenvozo.member.auth.captcha

import android.content.Context
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import com.fenvozo.member.auth.CaptchaFetchTask
import com.fenvozo.member.auth.CaptchaReloadTask
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object Captcha {
    const val UserInfoReasonKey: String = "userinfo_reason"

    const val SignInCaptchaKey: String = "SignInCaptchaKey"
    const val SignUpCaptchaKey: String = "SignUpCaptchaKey"

    // Records the call's result as a log event.
    private fun addLogEvent(context: Context, name: String, result: Result) {
        // Marked as a platform event (not a custom one); the event carries only the
        // call's result under "result".
        val value = JSONObject()
        putIgnoreException(value, "result", result.toJSONObject())
        Log.add(context, LogEvent(name, parameters = value, isCustomAction = false))
    }

    /**
     * Fetches the captcha's data.
     *
     * @param context  The context used for logging
     * @param listener Receives the result, the captcha's key and the captcha's URL on the UI thread.
     */
    @JvmStatic
    fun fetch(context: Context, listener: (result: Result, captchaKey: String?, captchaURL: String?) -> Unit) {
        Logger.trace(LogLevel.INFO, "MemberCaptcha.fetch", logTagList(LogTag.CALL), mapOf("context" to context))

        // The task's callback logs the result and records the event, then hands off to the UI
        // thread so the listener never runs on the task's thread.
        val task: CaptchaFetchTask = CaptchaFetchTask { result, fetchedCaptchaKey, fetchedCaptchaURL ->
            Logger.trace(
                LogLevel.INFO, "MemberCaptcha.fetch", logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "captcha_key" to fetchedCaptchaKey,
                    "captcha_url" to fetchedCaptchaURL
                )
            )
            addLogEvent(context, "Captcha.fetch", result)
            // The event is recorded before the listener is posted, so it exists even if the
            // listener throws.
            ThreadHelper.runOnUiThread(CaptchaResultTask(listener, result, fetchedCaptchaKey, fetchedCaptchaURL))
        }
        // The request runs on the default thread; the listener is reached only through the
        // UI-thread post above.
        ThreadHelper.runOnDefaultThread(task)
    }

    /**
     * Reloads the captcha's data.
     *
     * @param context  The context used for logging
     * @param listener Receives the result, the captcha's key and the captcha's URL on the UI thread.
     */
    @JvmStatic
    fun reload(context: Context, listener: (result: Result, captchaKey: String?, captchaURL: String?) -> Unit) {
        Logger.trace(LogLevel.INFO, "MemberCaptcha.reload", logTagList(LogTag.CALL), mapOf("context" to context))

        val task: CaptchaReloadTask = CaptchaReloadTask { result, fetchedCaptchaKey, fetchedCaptchaURL ->
            Logger.trace(
                LogLevel.INFO, "MemberCaptcha.reload", logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject(),
                    "captcha_key" to fetchedCaptchaKey,
                    "captcha_url" to fetchedCaptchaURL
                )
            )
            // A distinct event name keeps reload results apart from fetch results in the log.
            addLogEvent(context, "Captcha.reload", result)
            ThreadHelper.runOnUiThread(CaptchaResultTask(listener, result, fetchedCaptchaKey, fetchedCaptchaURL))
        }
        ThreadHelper.runOnDefaultThread(task)
    }
}
