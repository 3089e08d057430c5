/*
 * A Result listener that does nothing, used where a failure callback is required but no follow-up
 * is wanted.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

object IgnoreResultAction : ((Result) -> Unit) {

    override fun invoke(result: Result) {
        // Do nothing
    }
}
