/*
 * Reports success with a new GPGProvider made from the given provider's sessionId and the body
 * when resultCode is 1, and with null otherwise. The shared instance is left as it is.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.result.Result
import org.json.JSONObject

internal class ProviderCreateCallback(
    private val resultCode: Int,
    private val callback: (Result, GPGProvider?) -> Unit,
    private val provider: GPGProvider,
    private val body: JSONObject
) : () -> Unit {
    override fun invoke() {
        if (resultCode == 1) {
            callback(Result.successResult, GPGProvider(provider.sessionId, body))
        } else {
            callback(Result.successResult, null)
        }
    }
}
