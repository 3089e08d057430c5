package com.fenvozo.auth.ui.email

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

/** Reads the member's certified email: whether it is verified (email_verify_yn "Y") and the address. */
internal class CertifiedEmailCallback(private val listener: (Result, Boolean, String) -> Unit) : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = MegaGateway.read(result, response) { outcome, value ->
        listener(outcome, value.optString("email_verify_yn") == "Y", value.optString("email"))
    }
}
