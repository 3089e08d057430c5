/*
 * Handles a Result by doing nothing.
 */
package com.fenvozo.auth.ui.email

import com.fenvozo.base.result.Result

object NoOpResultHandler : (Result) -> Unit {
    override fun invoke(result: Result) {
    }
}
