/*
 * Accepts a result and ignores it, since the listener body is empty.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object GuidEmailLoginErrorHandler : (Result) -> Unit {
    override fun invoke(result: Result) {}
}
