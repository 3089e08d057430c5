/*
 * Result callback that ignores every result, for callers that need a no-op handler.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object SilentResultHandler : Function1<Result, Unit> {
    override fun invoke(result: Result) {
        // Silence
    }
}
