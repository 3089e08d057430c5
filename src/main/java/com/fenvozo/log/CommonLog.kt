/*
 * Builds the shared JSON fields attached to log events and keeps per-process state for them.
 * initialize runs once per process, counts launches in private preferences and sets the
 * first-execute flag. createCommonLog then caches a base object of app, SDK and device fields in
 * baseLog. makeCommonLog copies that cache for each event and adds time, device and user fields,
 * and buildCommonLog puts the event's own parameters on top. deviceInfo is shared state that
 * makeDeviceInfo copies and setDeviceLanguage edits in place.
 */
package com.fenvozo.log

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.device.Device
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.base.util.Utils
import org.json.JSONException
import org.json.JSONObject
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

internal object CommonLog {
    /**
     * Built once by createCommonLog and only read through a string copy, so per-event edits never
     * reach it.
     */
    private var baseLog: JSONObject? = null
    internal var deviceInfo: JSONObject? = null
    private var preferences: SharedPreferences? = null

    private var isFirstExecute: String? = null
    private val initialized = AtomicBoolean(false)

    fun initialize(context: Context) {
        // compareAndSet lets only the first call in a process go on, so the launch counter rises
        // once per process even when several entry points call initialize.
        if (!initialized.compareAndSet(false, true)) return
        val prefs = getSharedPreferences(context)
        // A missing or non-numeric count reads as 0; for example, a stored "3" is saved back as
        // "4" and isFirstExecute becomes "0".
        val count = (prefs[context, "logInitCount", "0"])?.toIntOrNull() ?: 0
        prefs.put(context, "logInitCount", (count + 1).toString())
        // A stored count of 0 means this is the first initialize ever, which gives "1". Later runs
        // give "0". The value stays null until initialize runs.
        isFirstExecute = if (count == 0) "1" else "0"
    }

    /**
     * Reads isFirstExecute as it is at this moment, so initialize has to have run first for
     * is_first_execute to carry "1" or "0".
     */
    internal fun createCommonLog(context: Context) {
        val obj = JSONObject()
        obj.putIgnoreException("app_id", Constants["service_id", ""])
        obj.putIgnoreException("market_game_id", context.packageName)
        obj.putIgnoreException("transaction_id", Device.getTransactionId())
        obj.putIgnoreException("app_publish_ver", Utils.getAppVersion(context))
        obj.putIgnoreException("mobile_sdk_version", "2.9.0")
        obj.putIgnoreException("environment", Constants["environment", "live"])
        obj.putIgnoreException("log_source_type", "sdk")
        obj.putIgnoreException("log_sdk_version", "2.9.2")
        obj.putIgnoreException("country", Constants["nation", ""])
        obj.putIgnoreException("locale", Localization.getLanguageString(context))
        obj.putIgnoreException("is_first_execute", isFirstExecute)
        // makeCommonLog replaces this device_info with a fresh copy for every event.
        obj.putIgnoreException("device_info", makeDeviceInfo().apply { remove("carrier") })
        obj.putIgnoreException("device_id", Device.getDeviceId(context))
        obj.putIgnoreException("device_adid", Device.getAdId(context) ?: "")
        obj.putIgnoreException("device_name", Build.MODEL)
        obj.putIgnoreException("device_os_name", "android")
        obj.putIgnoreException("device_os_ver", Build.VERSION.RELEASE)
        try {
            // The default "{}" gives an empty gds_info object; text that is not a JSON object
            // throws and the field is left out.
            obj.putIgnoreException("gds_info", JSONObject(Constants["gds", "{}"]))
        } catch (exception: JSONException) {
            // malformed gds settings are left out
        }

        baseLog = obj
    }

    internal fun getSharedPreferences(context: Context): SharedPreferences {
        // The first call caches the preferences instance, so later calls skip the lookup.
        return preferences ?: context.getSharedPreferences(
            "com.fenvozo.log",
            Context.MODE_PRIVATE
        ).also {
            preferences = it
        }
    }

    internal fun getIsFirstExecute(context: Context): String? {
        initialize(context)
        return isFirstExecute
    }

    internal fun buildCommonLog(context: Context, event: LogEvent): JSONObject {
        val obj = makeCommonLog(context)
        // Event parameters are put after the common fields, so a matching key, such as
        // client_timestamp, replaces the common value.
        event.additionalParameters?.let {
            val keys = it.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                obj.putIgnoreException(key, it.get(key))
            }
        }
        return obj
    }

    internal fun makeCommonLog(context: Context): JSONObject {
        // The base fields are built lazily on the first event and reused after that.
        if (baseLog == null) {
            createCommonLog(context)
        }
        val userInfo = Log.getUserInfo(context)
        val characterInfo = JSONObject()
        try {
            characterInfo.putIgnoreException("character_no", userInfo.optLong("character_no", 0L))
        } catch (exception: NumberFormatException) {
            characterInfo.putIgnoreException("character_no", 0L)
        }
        if (userInfo.has("world_id")) {
            characterInfo.putIgnoreException("world_id", userInfo.optString("world_id"))
        }
        // The string round trip gives a separate copy, so the per-event fields below don't change
        // baseLog.
        val obj = JSONObject(baseLog.toString())
        obj.putIgnoreException("client_timestamp", System.currentTimeMillis())
        obj.putIgnoreException("client_timezone", TimeZone.getDefault().id)
        obj.putIgnoreException("device_info", makeDeviceInfo().apply { remove("carrier") })
        // The flag picks the key that the same user_id goes under: guid when set, member_no
        // otherwise; an absent user_id gives "0".
        if (Constants.enableGUID) {
            obj.putIgnoreException("guid", userInfo.optString("user_id", "0"))
        } else {
            obj.putIgnoreException("member_no", userInfo.optString("user_id", "0"))
        }
        obj.putIgnoreException("oauth_type", userInfo.optString("oauth_type", ""))
        obj.putIgnoreException("character_info", characterInfo)

        return obj
    }

    fun makeDeviceInfo(): JSONObject {
        // Copies deviceInfo through its string form, or starts empty when it is null, then adds
        // external_id, using "" when none is set.
        return (deviceInfo?.let {
            JSONObject(it.toString())
        } ?: JSONObject()).apply {
            putIgnoreException("external_id", Device.getExternalId() ?: "")
        }
    }

    fun makeDeviceInfoAsync(context: Context, listener: (JSONObject) -> Unit) {
        // initialize runs before the task is queued, so the launch count and first-execute flag
        // are set by then.
        initialize(context)
        ThreadHelper.runOnDefaultThread(DeviceInfoTask(listener, context))
    }

    fun setAdid(adId: String) {
        Device.setAdId(adId)
    }

    fun setExternalId(id: String) = Device.setExternalId(id)

    internal fun setDeviceLanguage(context: Context) {
        // Only changes deviceInfo when it already exists; while it is null this does nothing.
        deviceInfo?.putIgnoreException("language", Localization.getLanguageString(context))
    }
}
