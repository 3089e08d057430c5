/*
 * Result callback that ignores every Result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object NoOpResultCallback : Function1<Result, Unit> {
    override fun invoke(it: Result) {}
}
