package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result

/** Cancels the signed-in game user's pending withdrawal. */
internal class CancelGameWithdrawTask(private val context: Context, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        val token = Auth.accessToken ?: return callback(Auth.unauthorizedErrorResult)
        CancelWithdrawalTask(context, token.token, callback)()
    }
}
