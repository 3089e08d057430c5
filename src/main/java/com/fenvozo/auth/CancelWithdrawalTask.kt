package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result

/** Cancels a pending withdrawal with the token that the withdrawn sign-in answer (44001) gave. */
internal class CancelWithdrawalTask(private val context: Context, private val token: String, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/member/withdraw/cancel"
        Gateway.send(url, HttpMethod.POST, Gateway.makeHeaders(context, token), null, GameMemberCallback(callback))
    }
}
