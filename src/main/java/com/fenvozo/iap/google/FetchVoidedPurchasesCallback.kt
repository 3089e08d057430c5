package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import org.json.JSONArray
import org.json.JSONObject

/** The page's getVoidedPurchases: answers it with the result and the voided purchases. */
internal class FetchVoidedPurchasesCallback(
    private val activity: RepaymentActivity,
    private val callbackId: String?
) : (Result, JSONArray) -> Unit {
    override fun invoke(result: Result, voidedPurchases: JSONArray) {
        val json = JSONObject().put("result", result.toJSONObject()).put("voidedPurchases", voidedPurchases)
        JavascriptCallbackRunnable(activity, callbackId, json.toString(), null)()
    }
}
