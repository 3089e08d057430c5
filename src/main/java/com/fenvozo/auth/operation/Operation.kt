/*
 * Holds named numeric result codes and the entry point for fetching operation information. fetch
 * either runs the GUID path here or hands the call to the member module's Operation. On the GUID
 * path, GuidFetchTask runs on the default thread. Its callback traces the result and posts a
 * ResultNotifier to the UI thread, so the caller's listener is called there. fetchGuid returns at
 * once, and the listener fires later.
 */
package com.fenvozo.auth.operation

import android.content.Context
import com.fenvozo.auth.GuidFetchTask
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.log.CommonLog
import org.json.JSONObject

object Operation {

    /**
     * Several conditions have a second, different value with an _AuthSign suffix. For example,
     * DuplicateLoginCode is 11247 and DuplicateLoginCode_AuthSign is 43103.
     */
    const val AlreadyGameWithdrawCode = 70819

    const val AlreadyLinkedCode = 45000

    const val AlreadyMainUsedCode = 45004

    const val AlreadySubUsedCode = 45011

    const val AlreadyUseEmailCode = 43200

    const val BlockIpAddressCode = 49501

    const val BlockIpCaptchaCode = 49500

    const val BlockOverseasLoginCode = 11248

    const val BlockOverseasLoginCode_AuthSign = 44004

    const val CurrentlyUsedPasswordCode = 10200

    const val DuplicateLoginCode = 11247

    const val DuplicateLoginCode_AuthSign = 43103

    const val EmailAlreadyVerifiedCode = 46007

    const val EmailSendingLimitCode = 46003

    const val EmailVerificationSessionExpiredCode = 46207

    const val GameWithdrawCode = 406710

    const val GoogleLoginCode = 30302

    const val InactiveCode = 11239

    const val InactiveCode_AuthSign = 44000

    const val InvalidCaptchaCode = 49701

    const val LinkErrorCode = 13004

    const val LoginRestrictionsCode = 11245

    const val LoginRestrictionsCode_AuthSign = 43101

    const val NotCorrectCaptchaCode = 49702

    const val NotEmailFormatCode = 10184

    const val NotValidCaptchaTokenCode = 49703

    const val PasswordInvalidCode = 43002

    const val RepeatedPasswordErrorCode = 11246

    const val RepeatedPasswordErrorCode_AuthSign = 43102

    const val RequiredCaptchaCode = 49700

    const val SanctionCode = 10122

    const val SanctionCode_AuthSign = 43104

    const val UnregisteredGUIDCode = 45006

    const val UnregisteredMemberCode = 41007

    const val WithdrawCode = 10172

    const val WithdrawCode_AuthSign = 44001

    const val WithdrawCompletedCode_AuthSign = 44002

    /**
     * Fetches the operation information.
     *
     * @param context context
     * @param listener result callback
     * @see com.fenvozo.base.result.Result
     */
    @JvmStatic
    fun fetch(context: Context, listener: (Result) -> Unit) {
        // With GUID disabled, the member module's Operation of the same name does the work, and
        // its result is forwarded unchanged.
        if (Constants.enableGUID) {
            fetchGuid(context, listener)
        } else {
            com.fenvozo.member.auth.operation.Operation.fetch(context) { result ->
                listener(result)
            }
        }
    }

    private fun fetchGuid(context: Context, listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            "Operation.fetch",
            logTagList(LogTag.CALL),
            mapOf(
                "context" to context
            )
        )

        // GuidFetchTask calls this with its result on the worker side. Delivery is then moved to
        // the UI thread instead of calling the listener directly.
        val callback = { result: Result ->
            Logger.trace(
                LogLevel.INFO,
                "Operation.fetch",
                logTagList(LogTag.CALLBACK),
                mapOf(
                    "result" to result.toJSONObject()
                )
            )

            ThreadHelper.runOnUiThread(ResultNotifier(listener, result))
        }

        // The fetch runs off the UI thread, so nothing blocks the caller here.
        ThreadHelper.runOnDefaultThread(
            GuidFetchTask(context, callback)
        )
    }

    /**
     * Starts from the common device info and drops the carrier and runningPlatformType keys.
     * Removing a key that is absent leaves the object unchanged.
     */
    private fun getDeviceInfoWithoutCarrier(): JSONObject {
        val deviceInfo = CommonLog.makeDeviceInfo()
        deviceInfo.remove("carrier")
        deviceInfo.remove("runningPlatformType")
        return deviceInfo
    }
}
