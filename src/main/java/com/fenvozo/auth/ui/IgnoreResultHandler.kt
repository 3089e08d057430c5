/*
 * Takes any result and drops it, for calls that need a listener.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object IgnoreResultHandler : (Result) -> Unit {
    override fun invoke(result: Result) {}
}
