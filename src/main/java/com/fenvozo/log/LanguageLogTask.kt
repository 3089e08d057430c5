/*
 * Records the device language through CommonLog, then queues a Localization.setLanguage event
 * whose language parameter is the ordinal of the current Localization language.
 */
package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.localization.Localization
import org.json.JSONObject

internal class LanguageLogTask(private val context: Context) : () -> Unit {
    override fun invoke() {
        CommonLog.setDeviceLanguage(context)
        Log.add(
            context,
            LogEvent(
                name = "Localization.setLanguage",
                parameters = JSONObject().put(
                    "language",
                    Localization.getLanguage(context).ordinal
                )
            )
        )
    }
}
