/*
 * Handles the terms step before registering a game account from the login fragment. Success
 * re-shows progress and registers with the accepted terms. closeAllResult closes the fragment. Any
 * other result goes to OperationUI with NoOpResultCallback.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.auth.Provider
import com.fenvozo.auth.termsofservice.TermsOfServiceData
import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class RegisterGameHandler(private val loginFragment: NewLoginFragment, private val authProvider: Provider) :
    ((Result, List<TermsOfServiceData>) -> Unit) {

    override fun invoke(result: Result, termsOfServiceDataList: List<TermsOfServiceData>) {
        loginFragment.run {
            // Progress is hidden first, so each branch starts from a clean state.
            setProgressVisibility(View.GONE)
            when {
                result.isSuccessful -> {
                    setProgressVisibility(View.VISIBLE)
                    doRegister(authProvider, termsOfServiceDataList, true)
                }
                // closeAllResult is matched by equality before the generic error branch. It is
                // forwarded with a null value and an empty map.
                result == EmailUI.closeAllResult -> {
                    popBackStack()
                    listener?.invoke(EmailUI.closeAllResult, null, emptyMap())
                }
                else -> {
                    OperationUI.handleResult(loginFragment, result, NoOpResultCallback)
                }
            }
        }
    }
}
