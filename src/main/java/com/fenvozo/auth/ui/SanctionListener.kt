/*
 * Forwards each Result unchanged to the wrapped listener.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class SanctionListener(
    private val listener: Function1<Result, Unit>
) : Function1<Result, Unit> {
    override fun invoke(result: Result) {
        listener.invoke(result)
    }
}
