/*
 * Answers the repayment page's product request by building one JSON text of the result and the
 * products. It passes that text, with the page's callback id, to JavascriptCallbackRunnable.
 */
package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import org.json.JSONArray
import org.json.JSONObject

/** The page's getProducts: answers it with the result and the products. */
internal class FetchProductsCallback(
    private val activity: RepaymentActivity,
    private val callbackId: String?
) : (Result, List<Product>) -> Unit {
    override fun invoke(result: Result, products: List<Product>) {
        // The shape is {result, products}, with the products kept in the order the list gives
        // them.
        val json = JSONObject().put("result", result.toJSONObject()).put("products", JSONArray(products.map { it.toJSONObject() }))
        JavascriptCallbackRunnable(activity, callbackId, json.toString(), null)()
    }
}
