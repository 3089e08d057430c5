/*
 * Decides whether to open the terms screen. It joins the sequences of the returned terms and opens
 * the activity when there are any or the user's age is unverified. Otherwise it reports the start
 * result with an empty list.
 */
package com.fenvozo.auth.ui

import android.app.Activity
import com.fenvozo.auth.Auth
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.termsofservice.TermsOfServiceUI
import com.fenvozo.base.result.Result

class TermsOfServiceHandler(
        private val activity: Activity,
        private val callback: (Result, List<TermsOfServiceData>) -> Unit
) : (Result, List<TermsOfServiceData>) -> Unit {
    override fun invoke(startResult: Result, termsOfServiceDataList: List<TermsOfServiceData>) {
        // For example, sequences 3 and 5 give "3,5"; a failed result or an empty list gives an
        // empty argument.
        val termsSequenceArg = if (startResult.isSuccessful && termsOfServiceDataList.isNotEmpty()) {
            termsOfServiceDataList.map { termsOfServiceData -> termsOfServiceData.sequence }.joinToString(separator = ",")
        } else {
            ""
        }
        // A missing token or user counts as unverified, so the terms screen opens.
        val verifiedAge = Auth.getAccessToken()?.user?.verifiedAge ?: false

        if (termsSequenceArg.isNotEmpty() || verifiedAge.not()) {
            // toSet drops repeated service ids, e.g. "a", "a", "b" becomes "a,b".
            val serviceIdArg = termsOfServiceDataList.map { termsOfServiceData -> termsOfServiceData.serviceId }.toSet().joinToString(",")
            TermsOfServiceUI.startTermsActivity(activity, serviceIdArg, null, null, termsSequenceArg, callback)
        } else {
            callback(startResult, emptyList())
        }
    }
}
