package com.fenvozo.auth.googleplaygames

import android.content.Context
import com.fenvozo.auth.googleplaygames.alert.AlertFragment
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result
import org.json.JSONArray
import org.json.JSONObject

/*
 * GPGProvider's hand-offs: the server's answers (fetch, link, sign-in) and the account alert's
 * button reach the caller's listener on the UI thread.
 */

/** The accounts linked to the Play Games session (an empty list on failure). */
internal class FetchCallback(
    private val provider: GPGProvider,
    private val context: Context,
    private val listener: (Result, JSONArray) -> Unit
) : (Result, JSONArray?) -> Unit {
    override fun invoke(result: Result, accounts: JSONArray?) {
        Logger.trace(name = "GPGProvider.fetch", data = mapOf("session_id" to provider.sessionId, "result" to result.toJSONObject(), "accounts" to accounts))
        GPGProvider.addLogEvent(context, "result.signin.playgoogle.fetch", result)
        ThreadHelper.runOnUiThread(ResultCallback({ r, a -> listener(r, a ?: JSONArray()) }, result, accounts))
    }
}

/** The alert's button for an account: Positive (1) signs in to it, any other a new provider is none. */
internal class LoadCallback(
    private val listener: (Result, GPGProvider?) -> Unit,
    private val provider: GPGProvider,
    private val account: JSONObject
) : (Int) -> Unit {
    override fun invoke(resultCode: Int) = ThreadHelper.runOnUiThread(ProviderCreateCallback(resultCode, listener, provider, account))
}

/** The session linked to the signed-in user: the answer's recall_token goes on in the map. */
internal class LinkCallback(private val listener: (Result, Map<String, String>) -> Unit) : (Result, JSONObject?) -> Unit {
    override fun invoke(result: Result, body: JSONObject?) {
        val recallToken = body?.optJSONObject("value")?.optString("recall_token").orEmpty()
        val map = if (result.isSuccessful && recallToken.isNotEmpty()) mapOf("recall_token" to recallToken) else mapOf()
        ThreadHelper.runOnUiThread { listener(result, map) }
    }
}

internal class SignInCallback(private val listener: (Result, Map<String, String>) -> Unit) : (Result, Map<String, String>?) -> Unit {
    override fun invoke(result: Result, map: Map<String, String>?) = ThreadHelper.runOnUiThread { listener(result, map ?: mapOf()) }
}

internal object NoOpIntCallback : (Int) -> Unit {
    override fun invoke(code: Int) {}
}

/** Logs which button closed the account alert, then hands it on. */
internal class AlertCallback(private val context: Context, private val listener: (Int) -> Unit) : (Int) -> Unit {
    override fun invoke(code: Int) {
        GPGProvider.addLogEvent(context, if (code == AlertFragment.Positive) "click.signin.playgoogle.existing" else "click.signin.playgoogle.another")
        listener(code)
    }
}
