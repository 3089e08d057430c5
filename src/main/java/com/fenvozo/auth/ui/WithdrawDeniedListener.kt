/*
 * Close handler for the withdraw notice: it records the close click as a log event, then reports
 * success to the callback if one was given.
 */
package com.fenvozo.auth.ui

import android.content.Context
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class WithdrawDeniedListener(private val context: Context, private val callback: ((Result) -> Unit)?) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        OperationUI.logEvent(context, "click.signin.noti.withdraw.close")
        callback?.invoke(Result.successResult)
    }
}
