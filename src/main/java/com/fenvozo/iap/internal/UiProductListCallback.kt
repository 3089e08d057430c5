package com.fenvozo.iap.internal

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import org.json.JSONObject

/** Hands the server's products (one-time, then subscriptions) and its raw maps to the listener. */
internal class UiProductListCallback(
    private val callback: (Result, List<Product>, Map<String, JSONObject>, Map<String, JSONObject>) -> Unit,
    private val products: List<Product>,
    private val subscriptions: List<Product>,
    private val inAppFromStove: Map<String, JSONObject>,
    private val subsFromStove: Map<String, JSONObject>
) : () -> Unit {
    override fun invoke() {
        callback(Result.successResult, products + subscriptions, inAppFromStove, subsFromStove)
    }
}
