/*
 * Accepts a login error result and does nothing with it.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object EmailLoginErrorHandler : (Result) -> Unit {
    override fun invoke(result: Result) {}
}
