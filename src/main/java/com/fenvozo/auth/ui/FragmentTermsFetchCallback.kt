/*
 * Decides after fetching terms whether the terms screen must be shown. It does so when unseen
 * terms exist or the current user's age is not verified. Otherwise it passes the result on with an
 * empty list.
 */
package com.fenvozo.auth.ui

import androidx.fragment.app.Fragment
import com.fenvozo.auth.Auth
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.result.Result

class FragmentTermsFetchCallback(
    private val fragment: Fragment,
    private val listener: (Result, List<TermsOfServiceData>) -> Unit,
) : ((Result, List<TermsOfServiceData>) -> Unit) {

    override fun invoke(result: Result, termsOfServiceDataList: List<TermsOfServiceData>) {
        // Sequences are joined with commas, for example 3 and 5 give "3,5". A failed or empty
        // fetch gives an empty string.
        val termsSequence = if (result.isSuccessful && termsOfServiceDataList.isNotEmpty()) {
            termsOfServiceDataList.map {
                it.sequence
            }.joinToString(",")
        } else {
            ""
        }

        val accessToken = Auth.getAccessToken()
        val user = accessToken?.user
        // With no token or no user, age counts as unverified, so the terms screen is still
        // required.
        val verifiedAge = if (accessToken != null && user != null) user.verifiedAge else false

        // A failed fetch with an unverified age still leads to the terms screen.
        if (termsSequence.isNotEmpty() || !verifiedAge) {
            // A fragment that is not added reports canceledResult instead of showing UI.
            if (TermsOfServiceUI.isFragmentNotAdded(fragment)) {
                listener.invoke(Result.canceledResult, emptyList())
            } else {
                // Duplicate service ids are collapsed, keeping first-seen order. For example a, a,
                // b gives "a,b".
                val serviceId = termsOfServiceDataList.map {
                    it.serviceId
                }.toSet().joinToString(",")
                TermsOfServiceUI.showTermsFragment(fragment, serviceId, null, null, termsSequence, listener)
            }
        } else {
            listener.invoke(result, emptyList())
        }
    }
}
