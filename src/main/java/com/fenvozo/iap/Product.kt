/*
 * Holds a purchasable product with its market and server identifiers, texts, price and purchase
 * state. toJSONObject writes it as JSON, and from reads that JSON back.
 */
package com.fenvozo.iap

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A product as the game sees it: the market's identifier, the server's (STOVE) product id, the
 * texts and price, and its purchase state.
 */
data class Product(
    val type: ProductType,
    val productIdentifier: String,
    val stoveProductId: String,
    val localizedTitle: String,
    val localizedDescription: String,
    val price: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Double,
    val state: ProductState,
    val gift: Boolean,
    val limit: Boolean,
    val isReward: Boolean,
    val subscriptionPeriod: String,
    val freeTrialPeriod: List<String>,
) {
    /**
     * type and state are written by enum name, so that from can restore them with valueOf.
     * freeTrialPeriod is written as a JSON array of strings.
     */
    fun toJSONObject(): JSONObject = JSONObject().apply {
        putIgnoreException("type", type.name)
        putIgnoreException("productIdentifier", productIdentifier)
        putIgnoreException("stoveProductId", stoveProductId)
        putIgnoreException("localizedTitle", localizedTitle)
        putIgnoreException("localizedDescription", localizedDescription)
        putIgnoreException("price", price)
        putIgnoreException("priceCurrencyCode", priceCurrencyCode)
        putIgnoreException("priceAmountMicros", priceAmountMicros)
        putIgnoreException("state", state.name)
        putIgnoreException("gift", gift)
        putIgnoreException("limit", limit)
        putIgnoreException("isReward", isReward)
        putIgnoreException("subscriptionPeriod", subscriptionPeriod)
        putIgnoreException("freeTrialPeriod", JSONArray(freeTrialPeriod))
    }

    companion object {
        /** The product that toJSONObject wrote, or null when the text is not one. */
        fun from(jsonString: String): Product? = try {
            // Only type, productIdentifier and stoveProductId are required, because getString
            // throws when one of them is missing. The other fields fall back to "" for strings,
            // false for booleans and 0.0 for the micros.
            JSONObject(jsonString).run {
                // A missing freeTrialPeriod array reads as an empty list.
                val trial = optJSONArray("freeTrialPeriod") ?: JSONArray()
                // valueOf matches names exactly. A type of "INAPP" or a state of "Sold" throws
                // IllegalArgumentException, and from then returns null. An absent state reads as
                // Available.
                Product(
                    ProductType.valueOf(getString("type")),
                    getString("productIdentifier"),
                    getString("stoveProductId"),
                    optString("localizedTitle"),
                    optString("localizedDescription"),
                    optString("price"),
                    optString("priceCurrencyCode"),
                    optDouble("priceAmountMicros", 0.0),
                    ProductState.valueOf(optString("state", ProductState.Available.name)),
                    optBoolean("gift"),
                    optBoolean("limit"),
                    optBoolean("isReward"),
                    optString("subscriptionPeriod"),
                    List(trial.length()) { trial.getString(it) },
                )
            }
        } catch (e: JSONException) {
            // This covers text that is not JSON, and a required key that is missing.
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
