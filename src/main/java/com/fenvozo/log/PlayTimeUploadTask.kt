/*
 * Sends a serialized play-time body through Log.measurePlayTime to the configured gateway URL or
 * its fallback default, with the token as a bearer Authorization header.
 */
package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.constants.Constants

internal class PlayTimeUploadTask(
    private val context: Context,
    private val body: String,
    private val token: String,
) {
    fun run() {
        val baseUrl = Constants.get("mega_gateway_url", "https://api.gateway.example")
        Log.measurePlayTime(
            context = context,
            baseUrl = baseUrl,
            body = body.toByteArray(),
            headers = mapOf("Authorization" to "bearer $token"),
        )
    }
}
