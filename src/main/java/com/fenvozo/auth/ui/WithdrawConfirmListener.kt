/*
 * Reacts to the button picked in the withdrawal notice dialog, logging the choice first. A value
 * of 1 cancels the pending withdrawal through Auth.cancelWithdrawal, using the access token from
 * the result, or opens the login web view when no token is present. Any other value reports a
 * canceled result.
 */
package com.fenvozo.auth.ui

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.fenvozo.auth.Auth
import com.fenvozo.auth.ui.operation.OperationUI
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result

/**
 * 退会確認ダイアログのリスナーを定義するクラス
 */
internal class WithdrawConfirmListener(private val context: Context, private val fragmentManager: FragmentManager, private val result: Result, private val callback: (result: Result) -> Unit) : (Int) -> Unit {
    override fun invoke(dialogResult: Int) {
        if (dialogResult == 1) {
            OperationUI.logEvent(context, "click.signin.noti.withdraw.cancel")
            // A null userInfo gives an empty token, which sends the flow to the web view branch.
            val accessToken = result.userInfo?.get("access_token") ?: ""
            if (accessToken.isNotEmpty()) {
                Auth.cancelWithdrawal(context, accessToken, CancelWithdrawalResultHandler(context, fragmentManager, callback))
            }
            else {
                val loginWebUrl = Constants.get("stove_login_web_url", "https://login.example/auth/login")
                // SuccessResultForwarder reports success to the callback whatever the web view
                // returns.
                AuthUI.startWebView(fragmentManager, "", loginWebUrl, null, SuccessResultForwarder(callback))
            }
        }
        else {
            OperationUI.logEvent(context, "click.signin.noti.withdraw.close")
            callback(Result.canceledResult)
        }
    }
}
