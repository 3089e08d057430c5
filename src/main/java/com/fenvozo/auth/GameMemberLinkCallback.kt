package com.fenvozo.auth

import com.fenvozo.base.result.Result

/** A member link's outcome for User.link: the login environment and, on success, that an existing member signed in ("signin") or a new one signed up. */
internal class GameMemberLinkCallback(
    private val loginEnvironment: String?,
    private val callback: (Result, String?, String?) -> Unit,
    private val userInfoReason: String = "signin",
) : (Result) -> Unit {
    override fun invoke(result: Result) = callback(result, loginEnvironment, if (result.isSuccessful) userInfoReason else null)
}
