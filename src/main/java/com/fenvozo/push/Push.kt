package com.fenvozo.push

import android.content.Context
import android.content.Intent
import com.fenvozo.base.result.Result
import com.fenvozo.push.firebase.Firebase

/**
 * The push module's entry: the first call creates the provider (Firebase), which from then on
 * registers the device's token for each login.
 */
object Push {
    private var provider: Provider? = null

    @Synchronized
    private fun provider(context: Context): Provider =
        provider ?: Firebase(context.applicationContext).also { provider = it }

    @JvmStatic
    fun handleIntent(context: Context, intent: Intent?) = provider(context).handleIntent(context, intent)

    @JvmStatic
    fun registerPush(context: Context, token: String, listener: (Result) -> Unit) = provider(context).registerPush(context, token, listener)

    @JvmStatic
    fun fetchPushSettings(context: Context, listener: (Result, PushSettings?) -> Unit) = provider(context).fetchPushSettings(context, listener)

    @JvmStatic
    fun updatePushSettings(context: Context, settings: PushSettings, listener: (Result, PushSettings?) -> Unit) =
        provider(context).updatePushSettings(context, settings, listener)
}
