package com.fenvozo.auth.ui.email

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the member registration's answer; the listener's values come from its caller (MemberResultHandler). */
internal class MemberCallback(private val listener: (Result, Map<String, String>) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) =
        MegaGateway.read(result, response) { outcome, _ -> listener(outcome, emptyMap()) }
}
