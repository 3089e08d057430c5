/*
 * Cancels the game withdrawal by posting, with no body, to the game withdraw-cancel endpoint under
 * the stored access token; GameMemberCallback turns the answer into the callback's Result.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result

/** Cancels the signed-in game user's leaving the game (its withdrawal from this game). */
internal class CancelGameWithdrawTask(private val context: Context, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        // Without a stored access token no request is sent, and the callback gets Auth's
        // unauthorized result at once.
        val token = Auth.getAccessToken() ?: return callback(Auth.unauthorizedErrorResult)
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/game/withdraw/cancel"
        Gateway.send(url, HttpMethod.POST, Gateway.makeHeaders(context, token.token), null, GameMemberCallback(callback))
    }
}
