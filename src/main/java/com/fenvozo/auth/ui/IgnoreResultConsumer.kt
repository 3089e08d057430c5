/*
 * Stateless result callback that discards whatever result it receives.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object IgnoreResultConsumer : (Result) -> Unit {
    override fun invoke(result: Result) = Unit
}
