package com.fenvozo.member.auth

import com.fenvozo.base.result.Result
import com.fenvozo.member.auth.termsofservice.TermsOfServiceData

/** Hands the fetched register terms on as the list the join fills in. */
internal class TermsOfServiceForRegisterCallback(private val listener: (Result, MutableList<TermsOfServiceData>) -> Unit) : (Result, List<TermsOfServiceData>) -> Unit {
    override fun invoke(result: Result, terms: List<TermsOfServiceData>) = listener(result, terms.toMutableList())
}
