/*
 * Bundles a listener and its result into a task that calls it.
 */
package com.fenvozo.member.auth.operation

import com.fenvozo.base.result.Result

internal class OperationResultTask(val listener: (Result) -> Unit, val result: Result) : () -> Unit {
    override fun invoke() {
        listener(result)
    }
}
