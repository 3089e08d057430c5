/*
 * Records dismissals of push notifications as Push.dismiss log events with their pid, and as an
 * IntentService it handles each intent off the main thread.
 */
package com.fenvozo.push.firebase

import android.app.IntentService
import android.content.Intent
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import org.json.JSONObject

/**
 * A Service receiving Push Notification events.
 */
@Suppress("DEPRECATION")
class PushEvent : IntentService("StovePushEvent") {
    /**
     * Every intent is traced with its type and pid; only the dismiss type leads to a log event,
     * any other type or a null intent ends after the trace, and a missing pid is logged as an
     * empty string.
     */
    override fun onHandleIntent(intent: Intent?) {
        val context = applicationContext
        val type = intent?.getStringExtra(TypeKey)
        Logger.trace(
            name = "$logTag.onHandleIntent",
            data = mapOf("type" to type, "pid" to intent?.getStringExtra("pid"))
        )
        when (type) {
            DismissType -> {
                val pid = intent?.getStringExtra("pid") ?: ""
                val detailJSON = JSONObject()
                detailJSON.putIgnoreException("pid", pid)
                Log.add(context, LogEvent("Push.dismiss", parameters = detailJSON))
            }
        }
    }

    companion object {
        const val TypeKey = "type"
        const val DismissType = "dismiss"
        const val ClickType = "click"
    }

    private val logTag = "FirebasePushEvent"
}
