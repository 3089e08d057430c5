/*
 * Handles a Result by doing nothing with it.
 */
package com.fenvozo.auth.ui.email

import com.fenvozo.base.result.Result

object DefaultErrorHandler : (Result) -> Unit {
    override fun invoke(result: Result) {
    }
}
