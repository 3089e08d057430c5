package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** A provider channel link's outcome for User.link, with the login environment. */
internal class GameChannelLinkCallback(private val loginEnvironment: String?, private val callback: (Result, String?, String?) -> Unit) : (Result) -> Unit {
    override fun invoke(result: Result) = callback(result, loginEnvironment, null)
}
