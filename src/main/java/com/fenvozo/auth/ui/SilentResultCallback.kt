/*
 * Result callback that ignores every result it receives.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object SilentResultCallback : Function1<Result, Unit> {
    override fun invoke(result: Result) {
        // Silence
    }
}
