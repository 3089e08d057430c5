package com.fenvozo.push.firebase

import com.fenvozo.base.log.Logger
import com.fenvozo.base.result.Result

/** After logout the stored registration is gone; the token fetched then is only traced. */
internal class RemovePushDataTokenCallback(private val firebase: Firebase) : (Result, String?) -> Unit {
    override fun invoke(result: Result, token: String?) {
        Logger.trace(name = "${firebase.providerCode}.removeRegisteredPushData", data = mapOf("result" to result.toJSONObject(), "token" to token))
    }
}
