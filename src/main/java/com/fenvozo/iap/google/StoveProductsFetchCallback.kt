/*
 * The one-time fetch's products are carried into the subscription fetch's completion, and only
 * done stores the final list on google and reports success.
 */
package com.fenvozo.iap.google

import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import org.json.JSONObject

/**
 * The server's products merged with the market's details: one-time products, then subscriptions
 * where the market supports them. Without a connected market the server's list stands as it is.
 */
internal class StoveProductsFetchCallback(
    private val google: Google,
    private val callback: (Result, List<Product>) -> Unit
) : (Result, List<Product>, Map<String, JSONObject>, Map<String, JSONObject>) -> Unit {
    override fun invoke(
        result: Result,
        stoveProducts: List<Product>,
        inAppFromStove: Map<String, JSONObject>,
        subsFromStove: Map<String, JSONObject>
    ) {
        // A failed server answer gets an empty list and leaves google's maps and products
        // untouched.
        if (!result.isSuccessful) {
            return callback(result, emptyList())
        }
        // The raw maps are stored before the market check, so they stay set even if the market
        // fetches later fail.
        google.inAppJsonMap = inAppFromStove
        google.subsJsonMap = subsFromStove
        if (!google.billingClient.isReady) {
            return done(stoveProducts)
        }
        google.fetchInAppProducts(stoveProducts) { inAppResult, inAppProducts ->
            when {
                !inAppResult.isSuccessful -> callback(inAppResult, emptyList())
                // Without subscription support that fetch is skipped; a failed subscription fetch
                // discards the one-time products too.
                !google.isSubscriptionSupported() -> done(inAppProducts)
                else -> google.fetchSubsProducts(stoveProducts) { subsResult, subsProducts ->
                    if (subsResult.isSuccessful) done(inAppProducts + subsProducts) else callback(subsResult, emptyList())
                }
            }
        }
    }

    private fun done(products: List<Product>) {
        google.products = products
        callback(Result.successResult, products)
    }
}
