package com.fenvozo.auth.ui.termsofservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfService
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.AuthUIActivity
import com.fenvozo.auth.ui.FragmentTermsFetchCallback
import com.fenvozo.auth.ui.TermsOfServiceHandler
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * TermsOfService user interface controller.
 *
 * It provides some methods to open user interface for TermsOfService.
 *
 * @see TermsOfService
 */
object TermsOfServiceUI {

    /**
     * Holds one callback for the whole process. Each startTermsActivity call overwrites it, so
     * only the most recent Activity-based request receives a result. It is cleared once a result
     * is delivered.
     */
    private var callback: ((Result, List<TermsOfServiceData>) -> Unit)? = null

    internal fun startTermsActivity(activity: Activity, serviceId: String, provider: Provider?, type: String?, disagreeTerms: String?, callback: ((Result, List<TermsOfServiceData>) -> Unit)?) {
        this.callback = callback
        // An unset nation is sent as an empty value, not left out of the query.
        val nation = Constants.get("nation", "")
        val lang = Localization.getLanguageString(activity.applicationContext)
        val gameName = Utils.getAppName(activity.applicationContext)

        var url = Constants.get(
            "terms_url",
            "https://policy.vendor.example"
        ) + "/mobile-sdk?service_id=$serviceId&viewarea_id=STC_REMO&nation=$nation&lang=$lang&text_format=MOBILE&game_name=$gameName"

        // type and disagree_terms are appended only when non-null and non-empty. provider_code, by
        // contrast, is appended whenever it is non-null, even if empty.
        if (type.isNullOrEmpty().not()) {
            url += "&type=$type"
        }

        if (disagreeTerms.isNullOrEmpty().not()) {
            url += "&disagree_terms=$disagreeTerms"
        }

        if (provider?.providerCode != null) {
            url += "&provider_code=${provider.providerCode}"
        }

        // The isLink entry is sent as its string form, e.g. true becomes is_link=true. The
        // parameter is omitted when the map or the entry is null.
        if (provider?.map?.get("isLink") != null) {
            url += "&is_link=${provider.map?.get("isLink")}"
        }

        // Each theme parameter is added independently, so either, both or neither may appear.
        val (uiColor, forcedUiTheme) = getThemeSettings(activity.applicationContext)
        if (uiColor != null) {
            url += "&ui_color=$uiColor"
        }
        if (forcedUiTheme != null) {
            url += "&forced_ui_theme=$forcedUiTheme"
        }

        // The Intent is built from the application context but started from the Activity, so it
        // joins the caller's task. providerCode is also passed as a separate extra, alongside its
        // copy in the URL.
        val intent = Intent(activity.applicationContext, AuthUIActivity::class.java).apply {
            putExtra("type", "termsOfService")
            putExtra("url", url)
            putExtra("providerCode", provider?.providerCode)
        }
        activity.startActivity(intent)
    }

    /**
     * The returned lambda reads callback when it is invoked, not when it is created. It forwards
     * to whichever callback is stored at that moment, and does nothing if none is set.
     */
    internal fun getCallbackFun(): (Result, List<TermsOfServiceData>) -> Unit {
        return { result, termsOfServiceList ->
            val current = callback
            callback = null
            current?.invoke(result, termsOfServiceList)
        }
    }

    internal fun showTermsFragment(
        fragment: Fragment,
        serviceId: String,
        provider: Provider?,
        type: String?,
        disagreeTerms: String?,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        // Builds the same query as startTermsActivity. Any parameter added there must also be
        // added here for the fragment path to match.
        val nation = Constants.get("nation", "")
        val lang = Localization.getLanguageString(fragment.requireContext())
        val gameName = Utils.getAppName(fragment.requireContext())

        var url =
            Constants.get(
                "terms_url",
                "https://policy.vendor.example"
            ) + "/mobile-sdk?service_id=$serviceId&viewarea_id=STC_REMO&nation=$nation&lang=$lang&text_format=MOBILE&game_name=$gameName"

        if (type.isNullOrEmpty().not()) {
            url += "&type=$type"
        }

        if (disagreeTerms.isNullOrEmpty().not()) {
            url += "&disagree_terms=$disagreeTerms"
        }

        if (provider?.providerCode != null) {
            url += "&provider_code=${provider.providerCode}"
        }

        if (provider?.map?.get("isLink") != null) {
            url += "&is_link=${provider.map?.get("isLink")}"
        }

        val (uiColor, forcedUiTheme) = getThemeSettings(fragment.requireContext())
        if (uiColor != null) {
            url += "&ui_color=$uiColor"
        }
        if (forcedUiTheme != null) {
            url += "&forced_ui_theme=$forcedUiTheme"
        }

        // The terms UI is an in-place fragment rather than a new Activity. The result reaches the
        // caller through this fragment's own listener, not the shared callback.
        val intent = TermsOfServiceFragment().apply {
            this.url = url
            this.providerCode = provider?.providerCode
            this.listener = { termsOfServiceResult, termsOfServiceList -> listener(termsOfServiceResult, termsOfServiceList) }
        }
        // hide current fragment
        // add termsOfService to the same container
        val transaction = fragment.requireActivity().supportFragmentManager
            .beginTransaction()
            .hide(fragment)

        // The terms fragment is added to the container that holds the calling fragment's view. The
        // caller must therefore have a view attached, or requireView throws. Because of
        // addToBackStack, Back removes the terms fragment and shows the hidden caller again.
        val parent = fragment.requireView().parent as ViewGroup
        transaction.add(parent.id, intent, "TermsOfServiceFragment")
            .addToBackStack(null)
            .commit()
    }

    private fun addLogEvent(context: Context, name: String, result: Result, provider: Provider?) {
        val json = JSONObject()
        json.putIgnoreException("result", result.toJSONObject())
        // The provider key is written only for the provider-specific overloads, and the result is
        // always recorded.
        if (provider != null) {
            json.putIgnoreException("provider", provider.providerCode)
        }
        Log.add(context, LogEvent(name, parameters = json))
    }

    internal fun isFragmentNotAdded(fragment: Fragment): Boolean {
        return !fragment.isAdded || fragment.isStateSaved
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed.
     *
     * @param fragment Fragment to show the Terms of Service from.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agree(
        fragment: Fragment,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agree", logTagList(LogTag.CALL), mapOf("fragment" to fragment.toString()))

        // The context is captured before the asynchronous fetch, so logging in the callback does
        // not depend on the fragment still being attached.
        val context = fragment.requireContext()
        TermsOfService.fetch(
            fragment.requireContext(),
            FragmentTermsFetchCallback(fragment, saveAgreed(context)
            { result, termsOfServiceList ->
            addLogEvent(context, "TermsOfServiceUI.agree", result, null)

            // Only the sequence of each terms entry is logged, not the full entry.
            Logger.trace(
                LogLevel.INFO,
                "$logTag.agree",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence})
            )

            run {
                // The listener is always invoked on the UI thread, whatever thread the fetch
                // result arrives on. Logging runs first, on that arriving thread.
                ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
            }
        }))
    }

    /**
     * The terms agreed on the terms page are saved for the signed-in member (TermsOfService.save)
     * before the listener hears of them; it then hears the save's result. Without agreed terms
     * (nothing to agree, a cancel or an error) the result goes on as it is.
     */
    private fun saveAgreed(context: Context, listener: (Result, List<TermsOfServiceData>) -> Unit): (Result, List<TermsOfServiceData>) -> Unit =
        { result, termsOfServiceList ->
            if (result.isSuccessful && termsOfServiceList.isNotEmpty()) {
                TermsOfService.save(context, termsOfServiceList) { saveResult -> listener(saveResult, termsOfServiceList) }
            } else {
                listener(result, termsOfServiceList)
            }
        }

    private fun getEnvironmentServiceId(): String {
        // Any unrecognised environment maps to the same id as "live", and "qa" and "qa2" share one
        // id.
        return when (Constants.get("environment", "live")) {
            "live" -> "10"
            "sandbox" -> "222"
            "qa" -> "274"
            "qa2" -> "274"
            "dev" -> "Stove"
            else -> "10"
        }
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed.
     *
     * This should be used to register an account.
     *
     * @param fragment Fragment to show the Terms of Service from.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agreeForRegister(
        fragment: Fragment,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agreeForRegister", logTagList(LogTag.CALL), mapOf("fragment" to fragment.toString()))

        val context = fragment.requireContext()
        // Joins the environment id and the configured service_id with a comma. For example,
        // environment "sandbox" with service_id "A1" gives "222,A1". An unset service_id in live
        // gives "10,".
        val serviceId = "${getEnvironmentServiceId()},${Constants.get("service_id", "")}"
        showTermsFragment(fragment, serviceId, null, "join", null) { result, termsOfServiceList ->
            addLogEvent(context, "TermsOfServiceUI.agreeForRegister", result, null)

            Logger.trace(
                LogLevel.INFO,
                "$logTag.agreeForRegister",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence})
            )

            run {
                ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
            }
        }
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed.
     *
     * This should be used to register an account to a specific provider.
     *
     * @param fragment Fragment to show the Terms of Service from.
     * @param provider Provider to register with.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agreeForRegister(
        fragment: Fragment,
        provider: Provider,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agreeForRegister", logTagList(LogTag.CALL), mapOf("fragment" to fragment.toString(), "provider_code" to provider.providerCode))
        val serviceId = "${getEnvironmentServiceId()},${Constants.get("service_id", "")}"
        // The fragment overloads pass the listener into the terms fragment itself, so concurrent
        // fragment requests do not overwrite each other.
        showTermsFragment(fragment, serviceId, provider, "join", null) { result, termsOfServiceList ->
            addLogEvent(fragment.requireContext(), "TermsOfServiceUI.agreeForRegister", result, provider)

            Logger.trace(
                LogLevel.INFO,
                "$logTag.agreeForRegister",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence})
            )

            run {
                ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
            }
        }
    }

    private fun getThemeSettings(context: Context): Pair<String?, String?> {
        return try {
            // The "{}" default makes a missing game_config parse as an empty object, so both
            // settings come from the manifest. Only malformed JSON reaches the catch, and that
            // drops both theme parameters.
            val gameConfigString = Constants.get("game_config", "{}")
            val gameConfig = JSONObject(gameConfigString)

            // optString returns "" for a missing key, so an absent or empty game_config entry
            // falls back to the manifest meta-data.
            var theme: String? = gameConfig.optString("stove_auth_ui_theme")
            if (theme.isNullOrEmpty()) {
                 val ai = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
                theme = ai.metaData?.getString("com.fenvozo.auth.ui.theme")
            }

            var appearanceMode: String? = gameConfig.optString("stove_auth_ui_appearance_mode")
            if (appearanceMode.isNullOrEmpty()) {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
                // Bundle.getInt returns 0 when the key is absent. So if the manifest has meta-data
                // but no appearance mode entry, this yields "0" and forced_ui_theme=0 is still
                // sent. Only a missing metaData bundle gives null.
                appearanceMode = ai.metaData?.getInt("com.fenvozo.auth.ui.appearance_mode")?.toString()
            }
            Pair(theme, appearanceMode)
        } catch (e: JSONException) {
            Pair(null, null)
        }
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed.
     *
     * @param activity Activity to show the Terms of Service from.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agree(
        activity: Activity,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agree", logTagList(LogTag.CALL), mapOf("activity" to activity))

        // This overload fetches through TermsOfServiceHandler instead of opening the terms page
        // directly. As a result, the shared callback slot is left untouched.
        TermsOfService.fetch(activity.applicationContext, TermsOfServiceHandler(activity, saveAgreed(activity.applicationContext) { result, termsOfServiceList ->
            addLogEvent(activity.applicationContext, "TermsOfServiceUI.agree", result, null)

            Logger.trace(
                LogLevel.INFO,
                "$logTag.agree",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence})
            )

            run {
                ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
            }
        }))
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed.
     *
     * This should be used to register an account.
     *
     * @param activity Activity to show the Terms of Service from.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agreeForRegister(
        activity: Activity,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agreeForRegister", logTagList(LogTag.CALL), mapOf("activity" to activity))

        val serviceId = "${getEnvironmentServiceId()},${Constants.get("service_id", "")}"
        // Opens the terms page as a new Activity. The result is later routed through the shared
        // callback set in startTermsActivity.
        startTermsActivity(
            activity = activity,
            serviceId = serviceId,
            provider = null,
            type = "join",
            disagreeTerms = null,
            callback = { result, termsOfServiceList ->
                addLogEvent(activity.applicationContext, "TermsOfServiceUI.agreeForRegister", result, null)

            Logger.trace(
                LogLevel.INFO,
                "$logTag.agreeForRegister",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence})
            )

            run {
                ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
            }
        })
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed.
     *
     * This should be used to register an account to a specific provider.
     *
     * @param activity Activity to show the Terms of Service from.
     * @param provider Provider to register with.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agreeForRegister(
        activity: Activity,
        provider: Provider,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agreeForRegister", logTagList(LogTag.CALL), mapOf("activity" to activity, "provider_code" to provider.providerCode))
        val serviceId = "${getEnvironmentServiceId()},${Constants.get("service_id", "")}"
        startTermsActivity(
            activity = activity,
            serviceId = serviceId,
            provider = provider,
            type = "join",
            disagreeTerms = null
        ) { result, termsOfServiceList ->
            addLogEvent(activity.applicationContext, "TermsOfServiceUI.agreeForRegister", result, provider)

            Logger.trace(
                LogLevel.INFO,
                "$logTag.agreeForRegister",
                logTagList(LogTag.CALLBACK),
                mapOf("result" to result.toJSONObject(), "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence})
            )

            run {
                ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
            }
        }
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed for game.
     *
     * This should be used to register to a specific provider.
     *
     * @param activity Activity to show the Terms of Service from.
     * @param provider Provider to register with.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agreeForRegisterGame(
        activity: Activity,
        provider: Provider,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agreeForRegisterGame", logTagList(LogTag.CALL), mapOf("activity" to activity, "provider_code" to provider.providerCode))
        startTermsActivity(
            activity = activity,
            serviceId = Constants.get("service_id", ""),
            provider = provider,
            type = "join",
            disagreeTerms = null,
            callback = { result, termsOfServiceList ->
                addLogEvent(activity.applicationContext, "TermsOfServiceUI.agreeForRegisterGame", result, provider)

                Logger.trace(
                    LogLevel.INFO,
                    "$logTag.agreeForRegisterGame",
                    logTagList(LogTag.CALLBACK),
                    mapOf(
                        "result" to result.toJSONObject(),
                        "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence }
                    )
                )

                run {
                    ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
                }
            })
    }

    /**
     * Fetch and show a list of Terms of Service that can be agreed for game.
     *
     * This should be used to register to a specific provider.
     *
     * @param fragment Fragment to show the Terms of Service from.
     * @param provider Provider to register with.
     * @param listener Callback function.
     *
     * @see Result
     */
    @JvmStatic
    fun agreeForRegisterGame(
        fragment: Fragment,
        provider: Provider,
        listener: (Result, List<TermsOfServiceData>) -> Unit
    ) {
        Logger.trace(LogLevel.INFO, "$logTag.agreeForRegisterGame", logTagList(LogTag.CALL), mapOf("fragment" to fragment.toString(), "provider_code" to provider.providerCode))
        showTermsFragment(
            fragment = fragment,
            serviceId = Constants.get("service_id", ""),
            provider = provider,
            type = "join",
            disagreeTerms = null,
        ) { result, termsOfServiceList ->
                addLogEvent(
                    fragment.requireContext(),
                    "TermsOfServiceUI.agreeForRegisterGame",
                    result,
                    provider
                )

                Logger.trace(
                    LogLevel.INFO,
                    "$logTag.agreeForRegisterGame",
                    logTagList(LogTag.CALLBACK),
                    mapOf(
                        "result" to result.toJSONObject(),
                        "terms_of_service_list" to termsOfServiceList.map { termsOfService -> termsOfService.sequence }
                    )
                )

                run {
                    ThreadHelper.runOnUiThread { listener(result, termsOfServiceList) }
                }
            }
    }

    /**
     * log tag
     */
    private val logTag = "TermsOfServiceUI"
}
