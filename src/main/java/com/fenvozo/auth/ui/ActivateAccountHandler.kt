/*
 * Asks the server to activate an account once the user confirms. The reply then goes to
 * ActiveAccountHandler, which passes success through or shows an error alert first.
 */
package com.fenvozo.auth.ui

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class ActivateAccountHandler(
        private val context: Context,
        private val fragmentManager: FragmentManager,
        private val result: Result,
        private val callback: (Result) -> Unit
) : (Int) -> Unit {
    override fun invoke(confirmation: Int) {
        // Only a confirmation value of 1 starts activation. Every other value reports
        // Result.canceledResult to the callback.
        if (confirmation == 1) {
            val (memberNumber, verificationToken) = OperationUI.getMemberNumberAndToken(result)
            Auth.activateAccount(
                    context,
                    memberNumber.toLong(),
                    verificationToken,
                    ActiveAccountHandler(context, fragmentManager, callback)
            )
        } else {
            callback(Result.canceledResult)
        }
    }
}
