/*
 * Exposes static entry points that fetch terms-of-service entries and save the user's choices,
 * with each call picking one of two back ends from Constants.enableGUID. When the flag is on, a
 * task is built whose callback traces the result, adds a LogEvent holding the result JSON, and
 * then posts the listener call to the UI thread. The task itself is started on the default thread.
 * When the flag is off, the call goes to the member module's TermsOfService, and data cross
 * between the two data types as JSON, with items whose from(...) returns null left out. No state
 * is kept between calls.
 */
package com.fenvozo.auth.termsofservice

import android.content.Context
import com.fenvozo.auth.FetchAllTermsTask
import com.fenvozo.auth.FetchTermsOfServiceTask
import com.fenvozo.auth.ResultDeliveryTask
import com.fenvozo.auth.SaveTermsOfServiceTask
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
import com.fenvozo.member.auth.termsofservice.TermsOfService as MemberTermsOfService
import com.fenvozo.member.auth.termsofservice.TermsOfServiceResultAction
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData as MemberTermsOfServiceData

object TermsOfService {
    @JvmStatic
    fun fetch(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit) {

        // The flag is read on every call, so a change takes effect on the next fetch without any
        // re-initialisation.
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "TermsOfService.fetch", logTagList(LogTag.CALL), mapOf("context" to context))

            // This callback runs on whatever thread the task delivers on, so the listener is only
            // reached through the runOnUiThread post below.
            val task = FetchAllTermsTask(context) { result, terms ->
                Logger.trace(LogLevel.INFO, "TermsOfService.fetch", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "terms_of_service_list" to terms.map { it.sequence }))

                Log.add(
                    context,
                    LogEvent("TermsOfService.fetch", parameters = JSONObject().apply {
                        putIgnoreException("result", result.toJSONObject())
                    })
                )

                ThreadHelper.runOnUiThread(TermsOfServiceResultAction(listener, result, terms))
            }

            // The method returns as soon as the task is scheduled, and the result arrives later
            // through the listener.
            ThreadHelper.runOnDefaultThread(task)
        } else {
            // Here the listener is called directly inside the member callback, so no UI-thread hop
            // is added and the thread is whatever the member module uses.
            MemberTermsOfService.fetch(context) { result, terms ->
                listener(result, terms.mapNotNull { TermsOfServiceData.from(it.toJSONObject()) })
            }
        }
    }

    @JvmStatic
    fun fetchForRegister(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit) {
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "TermsOfService.fetchForRegister", logTagList(LogTag.CALL), mapOf("context" to context))

            // The environment-mapped id is placed first and the configured service_id second, so a
            // single request asks for the terms of both ids.
            val clientId = stoveServiceId()
            val serviceId = Constants.get("service_id", "")
            // Both ids always go into the list, even if they are equal, because no de-duplication
            // is done here.
            val clientIdList = listOf(clientId, serviceId)

            val task = FetchTermsOfServiceTask(context, clientIdList) { result, terms ->

                Log.add(
                    context,
                    LogEvent("TermsOfService.fetchForRegister", parameters = JSONObject().apply {
                        putIgnoreException("result", result.toJSONObject())
                    })
                )

                Logger.trace(LogLevel.INFO, "TermsOfService.fetchForRegister", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "terms_of_service_list" to terms.map { it.sequence }))

                ThreadHelper.runOnUiThread(TermsOfServiceResultAction(listener, result, terms))
            }

            ThreadHelper.runOnDefaultThread(task)
        } else {
            MemberTermsOfService.fetchForRegister(context) { result, terms ->
                listener(result, terms.mapNotNull { TermsOfServiceData.from(it.toJSONObject()) })
            }
        }
    }

    @JvmStatic
    fun fetchForRegisterGame(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit) {
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "TermsOfService.fetchForRegisterGame", logTagList(LogTag.CALL), mapOf("context" to context))

            // Unlike fetchForRegister, only the configured service_id is sent, so the
            // environment-mapped id plays no part in game registration.
            val clientId = Constants.get("service_id", "")
            val clientIdList = listOf(clientId)

            val task = FetchTermsOfServiceTask(context, clientIdList) { result, terms ->
                Logger.trace(LogLevel.INFO, "TermsOfService.fetchForRegisterGame", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "terms_of_service_list" to terms.map { it.sequence }))

                Log.add(
                    context,
                    LogEvent("TermsOfService.fetchForRegisterGame", parameters = JSONObject().apply {
                        putIgnoreException("result", result.toJSONObject())
                    })
                )

                ThreadHelper.runOnUiThread(TermsOfServiceResultAction(listener, result, terms))
            }

            ThreadHelper.runOnDefaultThread(task)
        } else {
            MemberTermsOfService.fetchForRegisterGame(context) { result, terms ->
                listener(result, terms.mapNotNull { TermsOfServiceData.from(it.toJSONObject()) })
            }
        }
    }

    @JvmStatic
    fun save(context: Context, termsOfServiceDataList: List<TermsOfServiceData>, listener: (Result) -> Unit) {
        if (Constants.enableGUID) {
            Logger.trace(LogLevel.INFO, "TermsOfService.save", logTagList(LogTag.CALL), mapOf("context" to context, "terms_of_service_list" to termsOfServiceDataList))

            // The save task receives only the list, and context is used just for Log.add in the
            // callback.
            val task = SaveTermsOfServiceTask(termsOfServiceDataList) { result ->
                Logger.trace(LogLevel.INFO, "TermsOfService.save", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))

                Log.add(
                    context,
                    LogEvent("TermsOfService.save", parameters = JSONObject().apply {
                        putIgnoreException("result", result.toJSONObject())
                    })
                )

                // ResultDeliveryTask carries only the Result, because save reports no data back,
                // only success or failure.
                ThreadHelper.runOnUiThread(ResultDeliveryTask(listener, result))
            }
            ThreadHelper.runOnDefaultThread(task)
        } else {
            // Each item is converted through its JSON form, and any item the member from(...)
            // rejects is dropped without notice. For example, if 3 items are passed in and 1 fails
            // conversion, only 2 reach the member save, while the listener still gets a single
            // Result.
            MemberTermsOfService.save(context, termsOfServiceDataList.mapNotNull { MemberTermsOfServiceData.from(it.toJSONObject()) }) { result ->
                listener(result)
            }
        }
    }

    // Maps the configured environment to the Stove service id used for terms lookup.
    private fun stoveServiceId(): String {
        // The environment defaults to "live" when it is not configured. Both "qa" and "qa2" give
        // the same id, and any unknown value, such as "staging", falls to the same id as "live".
        return when (Constants.get("environment", "live")) {
            "live" -> "10"
            "qa" -> "274"
            "qa2" -> "274"
            "dev" -> "Stove"
            "sandbox" -> "222"
            else -> "10"
        }
    }
}
