/*
 * Implements the firebase push provider, where most operations trace the call, run the work on the
 * default thread through a task object, record a log event with the result and hand the listener
 * its result on the UI thread. Registration state is cached in private shared preferences as the
 * registered push data string plus a day stamp. That cache lets isRegistered answer within the
 * same day without a gateway request; saveRegisteredPushData writes it and
 * removeRegisteredPushData clears it. The message listener lives in the companion, so every
 * instance shares it. Auth and localization observers are attached only from inside the
 * InitializeObserver callback.
 */
package com.fenvozo.push.firebase

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.fenvozo.auth.Auth
import com.fenvozo.auth.AuthObserver
import com.fenvozo.auth.InitializeObserver
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.LocalizationObserver
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.sharedPrefrences.remove
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import com.fenvozo.push.Provider
import com.fenvozo.push.PushSettings
import org.json.JSONObject
import java.util.Calendar

class Firebase(context: Context) : Provider {
    private val logTag = "Firebase"

    init {
        // The auth and localization observers are not added until InitializeObserver invokes this
        // callback; each one receives this instance and the constructor context.
        InitializeObserver.observe { _ ->
            AuthObserver.observe(PushRegistrationAction(this, context))
            LocalizationObserver.observe(LocalizationAction(this, context))
        }
    }

    override val providerCode: String
        get() = "firebase"

    /**
     * Equality depends only on providerCode, which is the constant "firebase", so any two Firebase
     * instances compare equal; hashCode uses the same value to keep the equals contract.
     */
    override fun equals(other: Any?): Boolean {
        return other is Firebase && providerCode == other.providerCode
    }

    override fun hashCode(): Int {
        return providerCode.hashCode()
    }

    /**
     * Parameters are attached only when result is non-null, and settings only alongside a result,
     * so a null result with non-null settings logs just the event name with null parameters.
     */
    internal fun addLogEvent(context: Context, name: String, result: Result?, settings: PushSettings?) {
        var detailJSON: JSONObject? = null
        if (result != null) {
            detailJSON = JSONObject()
            detailJSON.putIgnoreException("result", result.toJSONObject())
            if (settings != null) {
                detailJSON.putIgnoreException("settings", settings.toJSONObject())
            }
        }
        Log.add(context, LogEvent(name, parameters = detailJSON))
    }

    /**
     * Fetches a token first and leaves the next step to RegisterTokenCallback, which receives this
     * instance and the context.
     */
    internal fun fetchTokenAndRegisterPush(context: Context) {
        fetchToken(context, RegisterTokenCallback(this, context))
    }

    /**
     * Builds a day stamp from year, zero-based month and day with no padding, e.g. 15 March 2024
     * gives "2024215"; it is only compared for equality with the stored lastUpdateDay.
     */
    internal fun getToday(): String {
        val calendar = Calendar.getInstance()
        return "${calendar.get(Calendar.YEAR)}${calendar.get(Calendar.MONTH)}${calendar.get(Calendar.DAY_OF_MONTH)}"
    }

    /**
     * The session counts as logged out exactly when Auth reports no access token.
     */
    internal fun isLogout(): Boolean {
        return Auth.getAccessToken() == null
    }

    /**
     * Missing preference values read as empty strings; the current data comes from
     * makeRegisteredPushData, so it has the same format that saveRegisteredPushData stores.
     */
    internal fun isRegistered(context: Context, memberNumber: Long, pushData: JSONObject, listener: (Boolean) -> Unit) {
        val sharedPreferences = context.getSharedPreferences(Domain, Context.MODE_PRIVATE)
        val lastUpdateDay = sharedPreferences.get(context, "lastUpdateDay", "") ?: ""
        val registeredPushData = sharedPreferences.get(context, "registeredPushData", "") ?: ""
        val currentPushData = makeRegisteredPushData(memberNumber, pushData)

        // Within the same day the stored data is compared without asking the server
        if (lastUpdateDay.isNotEmpty() && lastUpdateDay == getToday()) {
            // String equality is the whole check, so any change to the push data or the member
            // number counts as not registered; an empty lastUpdateDay, as after
            // removeRegisteredPushData, never reaches here.
            listener(registeredPushData == currentPushData)
            return
        }

        // Otherwise the gateway recipients lookup decides; RegisteredPushDataCheck gets the
        // listener, both data strings and the preferences, so the answer is delivered from that
        // callback and not returned here.
        val checkCallback = RegisteredPushDataCheck(listener, registeredPushData, currentPushData, sharedPreferences, context, this)
        val url = Constants.get("gateway_url", "https://api.gateway.example")
        val accessToken = Auth.getAccessToken()
        // Without an access token the request goes out with an empty token and member number 0;
        // this member number comes from the token, not from the memberNumber argument.
        val userMemberNumber = accessToken?.user?.memberNumber ?: 0L
        Gateway.getRecipients(url, accessToken?.token ?: "", RecipientsCallback(checkCallback, this, userMemberNumber))
    }

    /**
     * Copies pushData through its string form so the caller's object is not modified, then adds
     * memberNumber; e.g. {"a":1} with member 42 yields a string holding both "a" and
     * "memberNumber":42.
     */
    internal fun makeRegisteredPushData(memberNumber: Long, pushData: JSONObject): String {
        val jsonObject = JSONObject(pushData.toString())
        jsonObject.putIgnoreException("memberNumber", memberNumber)
        return jsonObject.toString()
    }

    /**
     * Clearing both keys makes the next isRegistered skip the same-day shortcut and consult the
     * gateway; the token fetch then hands off to RemovePushDataTokenCallback.
     */
    internal fun removeRegisteredPushData(context: Context) {
        val sharedPreferences = context.getSharedPreferences(Domain, Context.MODE_PRIVATE)
        sharedPreferences.remove(context, "registeredPushData")
        sharedPreferences.remove(context, "lastUpdateDay")
        fetchToken(context, RemovePushDataTokenCallback(this))
    }

    /**
     * Stamping today's date with the data is what lets isRegistered trust the cache for the rest
     * of that day.
     */
    internal fun saveRegisteredPushData(context: Context, pushData: String) {
        val sharedPreferences = context.getSharedPreferences(Domain, Context.MODE_PRIVATE)
        sharedPreferences.put(context, "registeredPushData", pushData)
        sharedPreferences.put(context, "lastUpdateDay", getToday())
    }

    /**
     * FetchPushSettingsTask runs on the default thread; settingsCallback logs a
     * Push.fetchPushSettings event that holds only the result, and SettingsUiTask delivers the
     * result and settings to the listener on the UI thread.
     */
    override fun fetchPushSettings(context: Context, listener: (Result, PushSettings?) -> Unit) {
        Logger.trace(LogLevel.INFO, "$logTag.fetchPushSettings", logTagList(LogTag.CALL), mapOf("context" to context))

        fun settingsCallback(result: Result, pushSettings: PushSettings?) {
            Logger.trace(LogLevel.INFO, "$logTag.fetchPushSettings", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "settings" to pushSettings?.toJSONObject()))
            val resultJSON = JSONObject()
            resultJSON.putIgnoreException("result", result.toJSONObject())
            Log.add(context, LogEvent("Push.fetchPushSettings", parameters = resultJSON))
            ThreadHelper.runOnUiThread(SettingsUiTask(listener, result, pushSettings))
        }
        ThreadHelper.runOnDefaultThread(FetchPushSettingsTask(::settingsCallback))

    }

    /**
     * The token is traced but left out of the Push.fetchToken log event; TokenUiTask moves
     * delivery to the UI thread, which fetchTokenInternal alone does not do.
     */
    override fun fetchToken(context: Context, listener: (Result, String?) -> Unit) {
        Logger.trace(LogLevel.INFO, "$logTag.fetchToken", logTagList(LogTag.CALL), mapOf("context" to context))

        Companion.fetchTokenInternal { result, token ->
            Logger.trace(LogLevel.INFO, "$logTag.fetchToken", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "token" to token))
            val resultJSON = JSONObject()
            resultJSON.putIgnoreException("result", result.toJSONObject())
            Log.add(context, LogEvent("Push.fetchToken", parameters = resultJSON))
            ThreadHelper.runOnUiThread(TokenUiTask(listener, result, token))
        }
    }

    /**
     * Everything depends on a "pid" extra: without it nothing is logged, reported or opened, even
     * when a deeplink extra "L" is present.
     */
    override fun handleIntent(context: Context, intent: Intent?) {
        Logger.trace(LogLevel.INFO, "$logTag.handleIntent", logTagList(LogTag.CALL), mapOf("context" to context, "intent" to intent))

        if (intent == null) {
            return
        }

        intent.getStringExtra("pid")?.let { pid ->
            val detailJSON = JSONObject()
            detailJSON.putIgnoreException("pid", pid)
            Log.add(context, LogEvent("Push.click", parameters = detailJSON))

            val url = Constants.get("gateway_url", "https://api.gateway.example")

            // Marking the notification read waits for a token in the background and is skipped
            // when fetching fails; the deeplink below is opened without waiting for it.
            Companion.fetchTokenInternal { result, token ->
                Logger.trace(LogLevel.INFO, "$logTag.handleIntent", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "token" to token))
                if (result.isSuccessful) {
                    Gateway.notificationsRead(url, pid, token)
                }
            }

            intent.getStringExtra("L")?.let { deeplink ->
                val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
                // startActivity from a context that is not an Activity requires NEW_TASK, so with
                // this flag any context can be passed in.
                linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // If no installed app handles the URI, the error is only traced and the method
                // returns normally.
                try {
                    context.startActivity(linkIntent)
                } catch (e: ActivityNotFoundException) {
                    Logger.trace(LogLevel.ERROR, "$logTag.handleIntent", exception = e)
                }
            }

        }
    }

    /**
     * PushRegistrationRequest runs on the default thread with the token, context and this
     * instance; completion logs a Push.registerPush event and posts the result to the listener on
     * the UI thread.
     */
    override fun registerPush(context: Context, token: String, listener: (Result) -> Unit) {
        Logger.trace(LogLevel.INFO, "$logTag.registerPush", logTagList(LogTag.CALL), mapOf("context" to context, "token" to token))

        fun completion(result: Result) {
            Logger.trace(LogLevel.INFO, "$logTag.registerPush", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject()))
            val resultJSON = JSONObject()
            resultJSON.putIgnoreException("result", result.toJSONObject())
            Log.add(context, LogEvent("Push.registerPush", parameters = resultJSON))
            ThreadHelper.runOnUiThread(ResultUiTask(listener, result))
        }
        ThreadHelper.runOnDefaultThread(PushRegistrationRequest(pushToken = token, context = context, firebase = this, callback = ::completion))
    }

    /**
     * Stores the listener in the companion, replacing any earlier one for all instances; apart
     * from that, only log entries are written.
     */
    override fun setMessageListener(context: Context, listener: (Map<String, String>) -> Unit) {
        Logger.trace(LogLevel.INFO, "$logTag.setMessageListener", data = mapOf("context" to context))
        messageListener = listener
        Log.add(context, LogEvent("Push.setMessageListener"))
    }

    /**
     * The log event records the settings passed in, while the listener receives the settings that
     * UpdatePushSettingsTask returns.
     */
    override fun updatePushSettings(context: Context, settings: PushSettings, listener: (Result, PushSettings?) -> Unit) {
        Logger.trace(LogLevel.INFO, "$logTag.updatePushSettings", logTagList(LogTag.CALL), mapOf("context" to context, "settings" to settings.toJSONObject()))

        fun updateCallback(result: Result, pushSettings: PushSettings?) {
            Logger.trace(LogLevel.INFO, "$logTag.updatePushSettings", logTagList(LogTag.CALLBACK), mapOf("result" to result.toJSONObject(), "push_settings" to pushSettings?.toJSONObject()))

            addLogEvent(context, "Push.updatePushSettings", result, settings)

            ThreadHelper.runOnUiThread(SettingsUiTask(listener, result, pushSettings))
        }
        ThreadHelper.runOnDefaultThread(UpdatePushSettingsTask(settings = settings, completion = ::updateCallback))
    }


    companion object {
        /**
         * Only schedules FetchTokenTask on the default thread, with no logging or thread
         * switching; fetchToken adds both on top.
         */
        internal fun fetchTokenInternal(listener: (Result, String?) -> Unit) {
            ThreadHelper.runOnDefaultThread(FetchTokenTask(listener))
        }

        internal var messageListener: ((Map<String, String>) -> Unit)? = null

        /**
         * Name of the private shared preferences file that holds the registration cache.
         */
        const val Domain = "com.fenvozo.push.firebase"
        const val FirebaseServerError = 50101
        const val ModuleName = "PushFirebase"
        const val RequestCode = 51100
    }
}
