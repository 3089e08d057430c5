package com.fenvozo.auth.ui.email

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads a new email verification session's answer: its session id ("" on failure). */
internal class VerificationSessionCallback(private val listener: (Result, String) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) =
        MegaGateway.read(result, response) { outcome, value -> listener(outcome, value.optString("session")) }
}
