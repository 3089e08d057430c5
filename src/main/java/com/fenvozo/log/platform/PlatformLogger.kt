package com.fenvozo.log.platform

import android.content.Context
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.result.Result
import com.fenvozo.log.CommonLog
import com.fenvozo.log.LogEvent
import com.fenvozo.log.game.GameLogRepository

/**
 * Turns each event into a common-log row: the SDK's own events and the latency samples go to the
 * platform log table, custom (game) events to the game log table. Rows upload when enough pile up
 * or on flush.
 */
internal class PlatformLogger(context: Context) {
    private val platformLogRepository = PlatformLogRepository(context)
    private val gameLogRepository = GameLogRepository(context)

    init {
        CommonLog.makeDeviceInfoAsync(context) { CommonLog.deviceInfo = it }
    }

    fun add(context: Context, event: LogEvent, listener: ((Result) -> Unit)?) {
        ThreadHelper.runOnIoThread {
            platformLogRepository.saveLog(context, makeLog(context, event))
            listener?.invoke(Result.successResult)
        }
    }

    fun addCustomLog(context: Context, event: LogEvent, listener: ((Result) -> Unit)?) {
        ThreadHelper.runOnIoThread {
            gameLogRepository.saveLog(context, makeLog(context, event))
            listener?.invoke(Result.successResult)
        }
    }

    fun addLatencyLog(context: Context, event: LogEvent) = add(context, event, null)

    fun flush(context: Context) {
        platformLogRepository.sendLog(context)
        gameLogRepository.sendLog(context)
    }

    /** The common log with the event's fields beside it; additionalParameters are spread by buildCommonLog. */
    private fun makeLog(context: Context, event: LogEvent): String {
        val log = CommonLog.buildCommonLog(context, event)
        val fields = event.toJSONObject().apply { remove("additionalParameters") }
        fields.keys().forEach { log.putIgnoreException(it, fields.get(it)) }
        return log.toString()
    }
}
