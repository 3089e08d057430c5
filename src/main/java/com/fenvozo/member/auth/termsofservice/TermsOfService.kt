/*
 * Starts the member terms-of-service requests: each public method logs the call, hands a fetch or
 * save task to the default background thread, and passes that task a callback. The callback traces
 * the outcome and posts the listener invocation onto the UI thread, so listeners run only after
 * the task reports back. The three fetch methods differ only in which task and service id list
 * they use. Every callback except the game-only fetch also records a log event holding the result
 * JSON.
 */
package com.fenvozo.member.auth.termsofservice

import android.content.Context
import com.fenvozo.auth.ResultDeliveryTask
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
import com.fenvozo.member.auth.FetchTermsForListTask
import com.fenvozo.member.auth.FetchTermsListTask
import com.fenvozo.member.auth.SaveTermsTask
import org.json.JSONObject

internal object TermsOfService {

    // 현재 환경(environment)에 해당하는 서비스 id
    private fun getEnvironmentServiceId(): String {
        val environment = Constants.get("environment", "live")
        return when(environment) {
            "qa", "qa2" -> "274"
            "sandbox" -> "222"
            "dev" -> "Stove"
            else -> "10"
        }
    }

    /**
     * Wraps the result's JSON under a "result" key so the log event parameters carry the full
     * outcome.
     */
    private fun addLogEvent(context: Context, logEventName: String, result: Result) {
        val value = JSONObject()
        value.putIgnoreException("result", result.toJSONObject())

        Log.add(context,
            LogEvent(
                logEventName,
                parameters = value
            )
        )
    }

    /**
     * Reduces each term to its sequence number so trace logs list the terms compactly instead of
     * whole objects.
     */
    private fun getTermsSeqList(termsOfServiceList: List<TermsOfServiceData>) = termsOfServiceList.map { it.sequence }

    /**
     * 멤버 약관 목록 조회
     *
     * [listener] (결과, 조회된 약관목록)
     *
     * @see TermsOfServiceData
     */
    @JvmStatic
    fun fetch(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit) {

        Logger.trace(LogLevel.INFO, "MemberTermsOfService.fetch", logTagList(LogTag.CALL), mapOf("context" to context))

        // Runs wherever FetchTermsListTask invokes it; the listener is reached only through the
        // UI-thread post at its end.
        val callback = { result: Result, termsOfServiceList: List<TermsOfServiceData> ->

            Logger.trace(LogLevel.INFO, "MemberTermsOfService.fetch", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "terms_of_service_list" to getTermsSeqList(termsOfServiceList)))

            addLogEvent(context, "TermsOfService.fetch", result)

            val notifier = TermsOfServiceResultAction(listener, result, termsOfServiceList)
            ThreadHelper.runOnUiThread(notifier)
        }

        val task = FetchTermsListTask(context, callback)
        ThreadHelper.runOnDefaultThread(task)
    }

    /**
     * 가입용 약관 목록 조회 (환경 서비스 약관 + 게임 서비스 약관)
     */
    @JvmStatic
    fun fetchForRegister(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit) {

        Logger.trace(LogLevel.INFO, "MemberTermsOfService.fetchForRegister", logTagList(LogTag.CALL), mapOf("context" to context))

        val stoveClientId = Constants.get("service_id", "")

        // The environment id comes first, then the configured service_id, so this list always has
        // two entries.
        val serviceIdList = listOf(getEnvironmentServiceId(), stoveClientId)

        val callback = { result: Result, termsOfServiceList: List<TermsOfServiceData> ->

            Logger.trace(LogLevel.INFO, "MemberTermsOfService.fetchForRegister", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "terms_of_service_list" to getTermsSeqList(termsOfServiceList)))

            addLogEvent(context, "TermsOfService.fetchForRegister", result)

            val notifier = TermsOfServiceResultAction(listener, result, termsOfServiceList)
            ThreadHelper.runOnUiThread(notifier)
        }

        val task = FetchTermsForListTask(context, serviceIdList, callback)
        ThreadHelper.runOnDefaultThread(task)
    }

    /**
     * 게임 서비스 가입용 약관 목록 조회
     */
    @JvmStatic
    fun fetchForRegisterGame(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit) {

        Logger.trace(LogLevel.INFO, "MemberTermsOfService.fetchForRegisterGame", logTagList(LogTag.CALL), mapOf("context" to context))

        val stoveClientId = Constants.get("service_id", "")

        // Only the configured service_id is queried, so environment-level terms are left out of
        // this result.
        val serviceIdList = listOf(stoveClientId)

        // Unlike the other callbacks, this one adds no log event; it only traces and forwards to
        // the UI thread.
        val callback = { result: Result, termsOfServiceList: List<TermsOfServiceData> ->

            Logger.trace(LogLevel.INFO, "MemberTermsOfService.fetchForRegisterGame", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "terms_of_service_list" to getTermsSeqList(termsOfServiceList)))

            val notifier = TermsOfServiceResultAction(listener, result, termsOfServiceList)
            ThreadHelper.runOnUiThread(notifier)
        }

        val task = FetchTermsForListTask(context, serviceIdList, callback)
        ThreadHelper.runOnDefaultThread(task)
    }

    /**
     * 멤버 약관 저장
     * @param context 호출원의 context.
     * @param termsOfServiceList 저장할 멤버에 해당하는 약관 데이터 리스트
     * @param listener [Result]
     */

    @JvmStatic
    fun save(context: Context, termsOfServiceList: List<TermsOfServiceData>, listener: (Result) -> Unit) {

        Logger.trace(LogLevel.INFO, "MemberTermsOfService.save", logTagList(LogTag.CALL), mapOf("context" to context, "terms_of_service_list" to getTermsSeqList(termsOfServiceList)))

        // SaveTermsTask receives no context, so the context captured here is used only for logging
        // the result.
        val callback = { result: Result ->

            Logger.trace(LogLevel.INFO, "MemberTermsOfService.save", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

            addLogEvent(context, "TermsOfService.save", result)
            ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
        }

        val task = SaveTermsTask(termsOfServiceList, callback)
        ThreadHelper.runOnDefaultThread(task)

    }

}
