package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import org.json.JSONObject

/**
 * The page's startPurchase: a purchase that could not start answers the page here; one that did
 * start answers through the purchase listener.
 */
internal class StartPurchaseCallback(
    private val activity: RepaymentActivity,
    private val callbackId: String?
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (!result.isSuccessful) {
            val json = JSONObject().put("result", result.toJSONObject())
            JavascriptCallbackRunnable(activity, callbackId, json.toString(), null)()
        }
    }
}
