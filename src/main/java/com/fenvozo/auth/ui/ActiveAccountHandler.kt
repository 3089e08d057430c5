/*
 * Passes a successful activation result straight to the callback. On failure it shows an error
 * alert and hands that alert the same callback wrapped in ResultCallbackWrapper.
 */
package com.fenvozo.auth.ui

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

class ActiveAccountHandler(
        private val context: Context,
        private val fragmentManager: FragmentManager,
        private val callback: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.isSuccessful) {
            callback(result)
        } else {
            OperationUI.showErrorAlert(context, fragmentManager, result, ResultCallbackWrapper(callback))
        }
    }
}
