package com.fenvozo.member.auth

import android.content.Context
import com.fenvozo.auth.GameMemberLinkCallback
import com.fenvozo.base.result.Result

/** After a guest registered as a member with the provider's account: links that member to the guest ("signup"). */
internal class LinkGameMemberCallback(
    private val accountType: Int,
    private val context: Context,
    private val provider: Provider,
    private val user: User,
    private val loginEnvironment: String?,
    private val params: Map<String, String>,
    private val callback: (Result, String?, String?) -> Unit,
) : (Result, AccessToken?) -> Unit {
    override fun invoke(result: Result, accessToken: AccessToken?) {
        if (!result.isSuccessful || accessToken == null) return callback(result, loginEnvironment, null)
        user.doLink(context, "v5", accountType, params, accessToken.token, GameMemberLinkCallback(loginEnvironment, callback, "signup"))
    }
}
