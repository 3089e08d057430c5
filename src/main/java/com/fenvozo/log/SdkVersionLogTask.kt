/*
 * Collects the plugin versions listed in the version_android constant and logs them only when the
 * result differs from the copy saved in preferences. Each JSON descriptor supplies a class and a
 * property for Log.getVersion. Each version found joins either the SDK group, which is preset with
 * Base and Log, or the third-party group. A changed report is stored first, then queued as an
 * MVP.version event and traced.
 */
package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.toMap
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class SdkVersionLogTask(private val context: Context) : () -> Unit {
    override fun invoke() {
        val piPluginList = Constants.get("version_android", "")
        // An empty constant, or one that is not a JSON array, ends the task with nothing stored or
        // logged.
        if (piPluginList.isEmpty()) return

        val pluginJsonArray = try {
            JSONArray(piPluginList)
        } catch (e: JSONException) {
            return
        }

        val stoveSdkInfo = JSONObject().apply {
            put("Base", "2.9.0")
            put("Log", "2.9.2")
        }

        val thirdPartySdkInfo = JSONObject()

        (0 until pluginJsonArray.length()).forEach { pluginIndex ->
            try {
                // A descriptor missing name, className or propertyName throws JSONException and is
                // skipped on its own, leaving the other entries in the report.
                val pluginJsonObject = pluginJsonArray.getJSONObject(pluginIndex)
                val pluginName = pluginJsonObject.getString("name")
                val pluginClassPath = pluginJsonObject.getString("className")
                val pluginVersionPath = pluginJsonObject.getString("propertyName")

                val version = Log.getVersion(pluginClassPath, pluginVersionPath)

                // Plugins for which getVersion returns null are left out of both groups.
                if (version != null) {
                    // Class paths containing "com.fenvozo." join the SDK's own modules, and
                    // everything else counts as third party.
                    if (pluginClassPath.contains("com.fenvozo.")) {
                        stoveSdkInfo.put(pluginName, version)
                    } else {
                        thirdPartySdkInfo.put(pluginName, version)
                    }
                }
            } catch (e: JSONException) {
                // Entries that cannot be parsed are skipped
            }
        }

        val pluginVersionObj = JSONObject().apply {
            put("stove_sdk", stoveSdkInfo)
            put("3rd_party_sdk", thirdPartySdkInfo)
        }

        val prefs = CommonLog.getSharedPreferences(context)
        // Comparing the serialized text with the stored copy makes the event fire only when the
        // report changes, such as when one plugin's version string differs.
        if (prefs.get(context, "version_android", "") != pluginVersionObj.toString()) {
            prefs.put(
                context,
                "version_android",
                pluginVersionObj.toString()
            )

            Log.add(
                context, LogEvent(
                    name = "MVP.version",
                    parameters = pluginVersionObj
                )
            )

            Logger.trace(LogLevel.INFO, name = "SDKVersion", data = pluginVersionObj.toMap())
        }
    }
}
