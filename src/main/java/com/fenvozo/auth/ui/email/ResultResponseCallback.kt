package com.fenvozo.auth.ui.email

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the answer of a password or session call (change, reset, find, check, sign-out) into a Result. */
internal class ResultResponseCallback(private val listener: (Result) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) =
        MegaGateway.read(result, response) { outcome, _ -> listener(outcome) }
}
