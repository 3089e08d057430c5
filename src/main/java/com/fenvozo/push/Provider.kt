/*
 * Declares what the Push object delegates to: token fetch and registration, incoming intents and
 * messages, and reading and saving push settings, all answered through listeners.
 */
package com.fenvozo.push

import android.content.Context
import android.content.Intent
import com.fenvozo.base.result.Result

/** A push service (Firebase Cloud Messaging) as the Push object drives it. */
interface Provider {
    /**
     * Used as the prefix of this provider's trace names.
     */
    val providerCode: String

    fun fetchPushSettings(context: Context, listener: (Result, PushSettings?) -> Unit)

    fun fetchToken(context: Context, listener: (Result, String?) -> Unit)

    fun handleIntent(context: Context, intent: Intent?)

    fun registerPush(context: Context, token: String, listener: (Result) -> Unit)

    fun setMessageListener(context: Context, listener: (Map<String, String>) -> Unit)

    fun updatePushSettings(context: Context, settings: PushSettings, listener: (Result, PushSettings?) -> Unit)
}
