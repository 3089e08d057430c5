/*
 * Handles the button pressed on the IP block notice and logs a click event for either choice.
 */
package com.fenvozo.auth.ui

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.result.Result

internal class IpBlockListener(private val context: Context, private val fragmentManager: FragmentManager, private val webUrl: String, private val callback: (Function1<Result, Unit>?)) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        // 3 is the customer service button
        if (value == 3) {
            OperationUI.logEvent(context, "click.signin.noti.ipblock.cs")
            AuthUI.startWebView(fragmentManager, "", webUrl, callback = SuccessResultAdapter(callback))
        } else {
            OperationUI.logEvent(context, "click.signin.noti.ipblock.confirm")
            callback?.invoke(Result.successResult)
        }
    }
}
