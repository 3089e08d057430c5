package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result

/** The signed-in game user leaves the game (it may sign in and cancel until its withdrawal date); on success it is signed out here (its email login history too). */
internal class WithdrawTask(private val context: Context, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        val token = Auth.accessToken ?: return callback(Auth.unauthorizedErrorResult)
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/game/withdraw"
        Gateway.send(url, HttpMethod.POST, Gateway.makeHeaders(context, token.token), null, GameMemberCallback { result ->
            if (result.isSuccessful) {
                Auth.deleteLoginHistoriesForWithdrawal(context)
                Auth.deleteAccessToken(context)
            }
            callback(result)
        })
    }
}
