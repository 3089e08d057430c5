/*
 * Activates a dormant account by posting its member number to the sign-in server's activate
 * endpoint, with the 44000 answer's token as bearer; GameMemberCallback turns the platform answer
 * into the Result the callback gets.
 */
package com.fenvozo.auth

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.result.Result
import org.json.JSONObject

/** Activates an inactive (dormant) account with the token that its sign-in answer (44000) gave. */
internal class ActivateAccountTask(private val context: Context, private val memberNumber: Long, private val token: String, private val callback: (Result) -> Unit) : () -> Unit {
    override fun invoke() {
        val url = Constants.get(Auth.AuthSignServerUrlKey, Auth.DefaultAuthSignUrl) + "/sign/v1.0/member/activate"
        val body = JSONObject().put("member_no", memberNumber)
        // GameMemberCallback maps a non-zero answer code to MegaGateway's fail result, and passes
        // a failed request's own result on when the answer is empty.
        Gateway.send(url, HttpMethod.POST, Gateway.makeHeaders(context, token), body, GameMemberCallback(callback))
    }
}
