/*
 * Hides the progress indicator and forwards the result: success is replaced by the shared
 * Result.successResult, and failures pass through unchanged.
 */
package com.fenvozo.auth.ui

import android.view.View
import com.fenvozo.base.result.Result

class NewLoginResultForwarder(
    private val fragment: NewLoginFragment,
    private val callback: (Result) -> Unit
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        fragment.setProgressVisibility(View.GONE)
        if (result.isSuccessful) {
            callback(Result.successResult)
        } else {
            callback(result)
        }
    }
}
