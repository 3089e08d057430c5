/*
 * Defers OperationUI.callbackFun with a captured result as a no-argument task.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class CallbackFunInvoker(private val result: Result) : () -> Unit {
    override fun invoke() = OperationUI.callbackFun.invoke(result)
}
