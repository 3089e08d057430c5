/*
 * Logs a heartbeat every label seconds while the app is not in the background, after first waiting
 * one full interval, until the coroutine is cancelled.
 */
package com.fenvozo.auth

import android.content.Context
import kotlinx.coroutines.delay

class HeartbeatLoop(private val label: Int, private val context: Context) {
    suspend fun run() {
        delay(label * 1000L)
        while (true) {
            if (!Auth.inBackground) {
                Auth.addAuthLog(context, name = "heartbeat", flag = true)
            }
            delay(label * 1000L)
        }
    }
}
