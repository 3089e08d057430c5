package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** Hands the member captcha's key and URL to a GUID captcha listener, whose values are never null. */
internal class FetchCallbackAdapter(private val listener: (Result, String, String) -> Unit) : (Result, String?, String?) -> Unit {
    override fun invoke(result: Result, captchaKey: String?, captchaUrl: String?) = listener(result, captchaKey ?: "", captchaUrl ?: "")
}

internal typealias ReloadCallbackAdapter = FetchCallbackAdapter
