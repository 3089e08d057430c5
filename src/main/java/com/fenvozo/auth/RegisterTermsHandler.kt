/*
 * Continues registration after the terms of service are fetched. A failed terms Result goes
 * straight to callback with the login environment. A successful one registers the member with the
 * returned terms list and with the provider's login map, to which regist_flag "1" is added.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.base.result.Result

internal class RegisterTermsHandler(
    private val callback: (Result, String?, String?) -> Unit,
    private val loginEnvironment: String?,
    private val providerLoginMap: Map<String, String>,
    private val context: Context,
    private val providerType: Int,
    private val user: User,
    private val provider: Provider,
) : ((Result, List<TermsOfServiceData>) -> Unit) {
    override fun invoke(termsResult: Result, termsList: List<TermsOfServiceData>) {
        if (!termsResult.isSuccessful) {
            return callback(termsResult, loginEnvironment, null)
        }
        // The map is copied, so the caller's providerLoginMap is left without regist_flag.
        val linkMap = providerLoginMap.toMutableMap()
        linkMap.put("regist_flag", "1")
        Auth.doRegisterMember(context, providerType, linkMap, termsList, "", "", RegisterMemberCallback(user, context, provider, providerLoginMap, callback, loginEnvironment))
    }
}
