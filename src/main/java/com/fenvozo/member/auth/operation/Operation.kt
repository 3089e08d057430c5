/*
 * Runs an operation fetch off the UI thread and delivers its result on the UI thread. fetch traces
 * the call, builds an OperationFetchTask with the context, and starts it on the default thread.
 * The task's callback traces the result and posts an OperationResultTask, which calls the listener
 * with that result. The constants are result codes in two groups, general auth and auth sign, and
 * each group has a parallel set of names.
 */
package com.fenvozo.member.auth.operation

import android.content.Context
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.CommonLog
import com.fenvozo.member.auth.OperationFetchTask
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object Operation {
    // General Auth.
    const val RequiredCaptchaCode: Int = 49700
    const val PasswordInvalidCode: Int = 43002

    const val InactiveCode: Int = 11239
    const val BlockOverseasLoginCode: Int = 11248
    const val LoginRestrictionsCode: Int = 11245
    const val DuplicateLoginCode: Int = 11247
    const val RepeatedPasswordErrorCode: Int = 11246
    const val SanctionCode: Int = 10122
    const val WithdrawCode: Int = 10172
    
    // Auth Sign.
    const val InactiveCode_AuthSign: Int = 44000
    const val BlockOverseasLoginCode_AuthSign: Int = 44004
    const val LoginRestrictionsCode_AuthSign: Int = 43101
    const val DuplicateLoginCode_AuthSign: Int = 43103
    const val RepeatedPasswordErrorCode_AuthSign: Int = 43102
    const val SanctionCode_AuthSign: Int = 43104
    const val WithdrawCode_AuthSign: Int = 44001

    // Device info without the carrier and the running platform type.
    private fun getDeviceInfoWithoutCarrier(): JSONObject {
        val deviceInfo = CommonLog.makeDeviceInfo()
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")
        return deviceInfo
    }

    @JvmStatic
    fun fetch(context: Context, listener: (result: Result) -> Unit) {
        Logger.trace(LogLevel.INFO, "MemberOperation.fetch", logTagList(LogTag.CALL), mapOf("context" to context))

        // The listener is reached only through the UI-thread post below, never directly from this
        // callback.
        val task: OperationFetchTask = OperationFetchTask(context) { result ->
            Logger.trace(
                LogLevel.INFO, "MemberOperation.fetch", logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject())
            )
            ThreadHelper.runOnUiThread(OperationResultTask(listener, result))
        }
        ThreadHelper.runOnDefaultThread(task)
    }
}
