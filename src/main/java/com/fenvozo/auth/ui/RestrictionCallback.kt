/*
 * Turns a sanction lookup into a restrict map: the result and message are logged, then merged into
 * the held JSON object before it reaches the callback.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.MegaGateway
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import org.json.JSONObject

class RestrictionCallback(private val json: JSONObject, private val callback: (Map<String, String>) -> Unit) : (Result, String?) -> Unit {
    override fun invoke(result: Result, restrict: String?) {
        Logger.trace(name = MegaGateway.TAG + ".fetchSanction", tags = logTagList("restrict"), data = mapOf("result" to result.toJSONObject(), "message" to restrict))
        // Writes into the same held object, so each call replaces the message key left by the
        // previous one.
        json.putIgnoreException("message", restrict)
        callback(mapOf("restrict" to "$json"))
    }
}
