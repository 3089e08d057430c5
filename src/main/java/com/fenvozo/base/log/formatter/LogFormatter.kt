/*
 * Builds the JSON for log entries and the log policy request. fill stamps each LogPayload with
 * device, app, session and user fields. create wraps an already serialized entry as "client_log"
 * next to a "client_info" block holding the time, environment, device, app, gds and user data.
 * policyRequest describes this device and user for the policy decision. userInfo and
 * libraryVersions are shared state read at call time, so anything filled or created before
 * setUserInfo or setMaxMessageLength runs carries the older values.
 */
package com.fenvozo.base.log.formatter

import android.content.Context
import android.os.Build
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.extension.merge
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.model.LogPayload
import com.fenvozo.base.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class LogFormatter(
    private val context: Context
) {
    private val deviceInfo: DeviceInfo = DeviceInfo(context)
    private val appInfo: AppInfo = AppInfo(context)

    private var userInfo: JSONObject? = null

    /** Set once the log policy answer says this device's entries are to be stored and sent. */
    var storeBeforeSend = false

    /**
     * Unlimited until setMaxMessageLength runs, so messages are not cut by default.
     */
    private var maxMessageLength = Int.MAX_VALUE
    private val libraryVersions = JSONObject()

    /** Caps the stored message length and records the version of the module that logs. */
    fun setMaxMessageLength(length: Int, module: String, version: String) {
        maxMessageLength = length
        // Each call adds or replaces one module key, so several modules can keep their versions,
        // while the cap is whatever the last call set.
        libraryVersions.putIgnoreException(module, version)
    }

    /** Sets the entry's device, app and user fields and cuts its message to the maximum length. */
    fun fill(payload: LogPayload) {
        payload.message = payload.message.take(maxMessageLength)
        payload.deviceId = Utils.getDeviceId(context)
        payload.packageName = context.packageName
        payload.packageVersion = Utils.getAppVersion(context)
        payload.sessionId = Utils.transactionId
        payload.libraryVersions = libraryVersions
        payload.account = userInfo
        // Prefers a non-blank "guid", then falls back to "member_no", and turns an all-blank
        // result into null. For example, guid "" with member_no "123" gives "123", and no user at
        // all gives null.
        payload.stoveIdNo = userInfo?.let { it.optString("guid").ifBlank { it.optString("member_no") } }?.ifBlank { null }
    }

    fun create(payload: JSONObject): JSONObject {
        val result = JSONObject()
        val clientInfo = JSONObject()
        val now = System.currentTimeMillis()

        // The 'Z' is a literal, so it is only correct because the UTC zone is set next. A local
        // 14:05 in a UTC+9 zone prints as T05:05:00.000Z, while "timezone" still reports the
        // device's zone id.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = dateFormat.format(Date(now))

        clientInfo.putIgnoreException("timestamp", timestamp)
        clientInfo.putIgnoreException("timezone", TimeZone.getDefault().id)
        clientInfo.putIgnoreException("environment", Constants.get("environment", "live"))
        clientInfo.putIgnoreException("transaction_id", Utils.transactionId)
        clientInfo.putIgnoreException("device", deviceInfo.toJson())
        clientInfo.putIgnoreException("app", appInfo.toJson())

        // Add gds parameter into client info
        val gds = try {
            JSONObject(Constants.get("gds", "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }

        clientInfo.putIgnoreException("gds", gds)

        userInfo?.let {
            clientInfo.putIgnoreException("user", it)
        }

        result.putIgnoreException("client_info", clientInfo)
        result.putIgnoreException("client_log", payload)

        return result
    }

    fun policyRequest(): JSONObject {
        val result = JSONObject()
        result.putIgnoreException("ratio_id", Utils.transactionId)

        val conditions = JSONObject()
        conditions.putIgnoreException("game_id", Constants.get("service_id", ""))
        conditions.putIgnoreException("os_name", "android")
        conditions.putIgnoreException("os_version", Build.VERSION.RELEASE)
        conditions.putIgnoreException("app_version", Utils.getAppVersion(context))
        conditions.putIgnoreException("sdk_version", "2.8.3")

        val gds = try {
            JSONObject(Constants.get("gds", "{}"))
        } catch (e: JSONException) {
            JSONObject()
        }
        // A missing "nation" is sent as an empty string, not left out.
        conditions.putIgnoreException("gds_nation", gds.optString("nation", ""))
        conditions.putIgnoreException("device_id", Utils.getDeviceId(context))
        val guid = userInfo?.optString("guid")?.ifBlank { null }
        val memberNo = userInfo?.optString("member_no")?.ifBlank { null }
        // Uses the same preference as fill, but when neither id is present the key is kept with
        // JSON null instead of being dropped.
        conditions.putIgnoreException("guid", guid ?: memberNo ?: JSONObject.NULL)

        result.putIgnoreException("conditions", conditions)

        return result
    }

    fun setExternalId(id: String) {
        deviceInfo.setExternalId(id)
    }

    fun setUserInfo(userInfo: JSONObject?) {
        // Null clears the user. The first non-null value is copied through its string form, so
        // later edits to the caller's object do not leak in. Later values are combined with the
        // stored one by merge.
        val current = this.userInfo
        this.userInfo = if (userInfo == null) {
            null
        } else if (current == null) {
            JSONObject(userInfo.toString())
        } else {
            current.merge(userInfo)
        }
    }
}
