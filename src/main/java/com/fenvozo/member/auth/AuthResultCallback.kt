package com.fenvozo.member.auth

import com.fenvozo.base.result.Result

/** The launcher app's auth code was exchanged: its refresh token is what the provider's login hands back. */
internal class AuthResultCallback(private val listener: (Result, Map<String, String>) -> Unit) : (Result, String) -> Unit {
    override fun invoke(result: Result, refreshToken: String) =
        listener(result, if (result.isSuccessful) mapOf(Auth.RefreshTokenKey to refreshToken) else emptyMap())
}
