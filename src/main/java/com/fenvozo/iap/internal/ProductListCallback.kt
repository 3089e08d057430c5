/*
 * Turns a product query result into the four-argument callback the caller supplied. On success
 * each in-app and subscription entry becomes a Product through IAP.makeStoveProduct, and both
 * lists go to the UI thread with the raw maps; on failure only the Result is forwarded.
 */
package com.fenvozo.iap.internal

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result
import com.fenvozo.iap.Product
import com.fenvozo.iap.ProductType

import org.json.JSONObject

internal class ProductListCallback(
        private val callback: (Result, List<Product>, Map<String, JSONObject>, Map<String, JSONObject>) -> Unit,
        private val iap: IAP
) :
        (Result, Map<String, JSONObject>, Map<String, JSONObject>) -> Unit {

    override fun invoke(
        result: Result,
        inAppFromStove: Map<String, JSONObject>,
        subsFromStove: Map<String, JSONObject>
    ) {
        if (result.isSuccessful) {
            val products = arrayListOf<Product>()
            // Each list keeps the iteration order of its source map, and an empty map gives an
            // empty list.
            inAppFromStove.toList().forEach { (productId, data) ->
                products.add(IAP.makeStoveProduct(ProductType.inapp, productId, data))
            }
            val subscriptions = arrayListOf<Product>()
            subsFromStove.toList().forEach { (productId, data) ->
                subscriptions.add(IAP.makeStoveProduct(ProductType.subs, productId, data))
            }
            ThreadHelper.runOnUiThread(UiProductListCallback(callback, products, subscriptions, inAppFromStove, subsFromStove))
        } else {
            ThreadHelper.runOnUiThread(UiResultCallback(callback, result))
        }
    }
}
