package com.fenvozo.iap.internal

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONObject

/**
 * A market purchase as the billing server verifies it. orderId is the local transaction id (the
 * init's tid) and marketReceipt the market's order id; payload is the market's purchase data.
 */
class Receipt(
    val packageName: String,
    val orderId: String,
    val productId: String,
    val productType: String,
    val currencyOnMarket: String,
    val priceOnMarket: Double,
    val marketReceipt: String,
    val payload: String,
    val signature: String,
    val marketPrice: String,
) {
    val tid: String? get() = orderId

    /** The market's id of the service: the app's package. */
    val serviceId: String get() = packageName

    fun toPurchaseData(): JSONObject = JSONObject().apply {
        putIgnoreException("tid", orderId)
        putIgnoreException(Gateway.MarketProductIdKey, productId)
        putIgnoreException(Gateway.PayTypeCodeKey, productType.uppercase())
        putIgnoreException(Gateway.CurrencyOnMarketKey, currencyOnMarket)
        putIgnoreException(Gateway.PriceOnMarketKey, priceOnMarket)
        putIgnoreException(Gateway.MarketPrice, marketPrice)
        putIgnoreException("market_order_id", marketReceipt)
        putIgnoreException("receipt", payload)
        putIgnoreException("signature", signature)
    }
}
