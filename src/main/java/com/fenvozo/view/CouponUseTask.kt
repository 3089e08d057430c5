package com.fenvozo.view

import android.content.Context
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * Uses a coupon code for the signed-in member and character: POST {mega_gateway_url}/coupon/v1.0/use
 * {"coupon_code"} with the view's REST headers. The listener gets success, or the server's code and
 * message (a used or unknown code), or the request's own failure.
 */
internal class CouponUseTask(private val context: Context, private val code: String, private val listener: (Result) -> Unit) {
    fun run() {
        val url = Constants.get("mega_gateway_url", "https://api.gamesdk.example") + "/coupon/v1.0/use"
        val body = JSONObject().put("coupon_code", code).toString().toByteArray(Charsets.UTF_8)
        val request = Request(url, HttpMethod.POST, body, "application/json", View.makeHeaders(context, forRestAPI = true))
            .setModule(View.ModuleName).setVersion("2.8.1")
        Network.performRequest(request) { result, response ->
            com.fenvozo.auth.Gateway.read(result, response) { answerResult, _ -> listener(answerResult) }
        }
    }
}
