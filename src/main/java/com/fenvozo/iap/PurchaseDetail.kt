/*
 * Holds the three order identifiers of one purchase and converts them to and from JSON. from
 * parses a JSON string and returns null when a JSONException is thrown. That happens on malformed
 * text or when any of the three keys is absent. toJSONObject writes each null field as an empty
 * string, so every key is always present in its output.
 */
package com.fenvozo.iap

import com.fenvozo.base.json.putIgnoreException
import org.json.JSONException
import org.json.JSONObject

data class PurchaseDetail(val transactionId: String?, val marketOrderId: String?, val serviceOrderId: String?) {
    companion object {
        private const val TransactionIdKey = "transactionId"
        private const val MarketOrderIdKey = "marketOrderId"
        private const val ServiceOrderIdKey = "serviceOrderId"

        fun from(jsonString: String): PurchaseDetail? {
            return try {
                val jsonObject = JSONObject(jsonString)
                PurchaseDetail(
                    transactionId = jsonObject.getString(TransactionIdKey),
                    marketOrderId = jsonObject.getString(MarketOrderIdKey),
                    serviceOrderId = jsonObject.getString(ServiceOrderIdKey),
                )
            } catch (e: JSONException) {
                null
            }
        }
    }

    fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            putIgnoreException(TransactionIdKey, transactionId ?: "")
            putIgnoreException(MarketOrderIdKey, marketOrderId ?: "")
            putIgnoreException(ServiceOrderIdKey, serviceOrderId ?: "")
        }
    }

    /**
     * Each id is wrapped in quotes, so a null field prints as 'null'.
     */
    override fun toString(): String {
        return "PurchaseDetail(transactionId='$transactionId', marketOrderId='$marketOrderId', serviceOrderId='$serviceOrderId')"
    }
}
