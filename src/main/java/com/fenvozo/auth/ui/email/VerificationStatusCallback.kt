package com.fenvozo.auth.ui.email

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads a verification session's status ("success" once the link in the mail was followed). */
internal class VerificationStatusCallback(private val listener: (Result, String) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) =
        MegaGateway.read(result, response) { outcome, value -> listener(outcome, value.optString("status")) }
}
