/*
 * Loops until its coroutine is cancelled: it stamps the play start time in epoch seconds, waits
 * the interval, then reports play time.
 */
package com.fenvozo.log

import android.content.Context
import java.util.Date
import kotlinx.coroutines.delay

internal class PeriodicLogTask(private val intervalSeconds: Int, private val context: Context) {
    suspend fun run() {
        while (true) {
            Log.playStartTime = Date().time / 1000
            delay(intervalSeconds * 1000L)
            Log.reportPlayTime(context)
        }
    }
}
