/*
 * Handles the result of fetching registration terms. On failure it passes the result straight to
 * the outer callback, with the provider code and a null login platform. On success it starts
 * Auth.doJoin with those terms and chains a LinkGameMemberCallback that carries the same account
 * type, context, provider, user, params and callback forward.
 */
package com.fenvozo.member.auth

import android.content.Context

import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

internal class RegisterTermsCallback(
    private val accountType: Int,
    private val context: Context,
    private val provider: Provider,
    private val user: User,
    private val providerCode: String?,
    private val params: Map<String, String>,
    private val callback: (result: Result, providerCode: String?, loginPlatform: String?) -> Unit
) : (Result, MutableList<TermsOfServiceData>) -> Unit {

    override fun invoke(result: Result, terms: MutableList<TermsOfServiceData>) {
        if (!result.isSuccessful) {
            callback.invoke(result, providerCode, null)
        } else {
            // toMutableMap makes a copy, so adding regist_flag changes only the join request;
            // LinkGameMemberCallback still receives the original params.
            val termsMap = params.toMutableMap()
            termsMap["regist_flag"] = "1"

            Auth.doJoin(
                context,
                accountType,
                termsMap,
                terms,
                "",
                "",
                LinkGameMemberCallback(
                    accountType,
                    context,
                    provider,
                    user,
                    providerCode,
                    params,
                    callback
                )
            )
        }
    }
}
