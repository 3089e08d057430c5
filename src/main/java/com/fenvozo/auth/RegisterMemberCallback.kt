package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.result.Result

/** After a guest registered as a member with the provider's account: links that member to the guest's game user ("signup"). */
internal class RegisterMemberCallback(
    private val user: User,
    private val context: Context,
    private val provider: Provider,
    private val providerLoginMap: Map<String, String>,
    private val callback: (Result, String?, String?) -> Unit,
    private val loginEnvironment: String?,
) : (Result, AccessToken?) -> Unit {
    override fun invoke(result: Result, accessToken: AccessToken?) {
        if (!result.isSuccessful) return callback(result, loginEnvironment, null)
        user.linkGameMember(context, provider, providerLoginMap, GameMemberLinkCallback(loginEnvironment, callback, "signup"))
    }
}
