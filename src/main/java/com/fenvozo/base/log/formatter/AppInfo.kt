/*
 * Gathers the host app's package name, display name and version into one JSON object under the
 * keys id, name and version.
 */
package com.fenvozo.base.log.formatter

import android.content.Context
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.util.Utils
import org.json.JSONObject

class AppInfo(
    private val context: Context
) {
    /**
     * Builds a new object on each call, so nothing is cached between calls.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.putIgnoreException("id", context.packageName)
        json.putIgnoreException("name", Utils.getAppName(context))
        json.putIgnoreException("version", Utils.getAppVersion(context))
        return json
    }
}
