/*
 * Calls the billing gateway server for four operations: starting a purchase, listing items for a
 * market, verifying a receipt and listing voided purchases. Each public method builds its URL from
 * the gateway_url and service_id constants, sends a JSON request through Network.performRequest
 * and reports through a callback. A response body code of 0 means success, and other codes become
 * error Results. The item list is cached per market code in SharedPreferences after a successful
 * fetch. That cache is read back when the request fails or the server returns a nonzero code. A
 * JSONException while reading a response becomes a server error with code -1.
 */
package com.fenvozo.iap.internal

import android.app.Activity
import android.content.Context

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.network.HttpMethod
import com.fenvozo.base.network.Network
import com.fenvozo.base.network.Request
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import com.fenvozo.base.sharedPrefrences.get
import com.fenvozo.base.sharedPrefrences.put
import com.fenvozo.iap.Utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Gateway {

    /**
     * Envelope keys read from each gateway response: a numeric code, a message, an optional debug
     * message and the payload under data.
     */
    private const val ResponseCodeKey = "code"
    private const val ResponseMessageKey = "message"
    private const val DebugMessageKey = "debug_message"
    private const val DataKey = "data"

    /**
     * Product and order field names made public for other code; within this object only
     * MarketProductIdKey is read, as the map key for listed products.
     */
    const val TitleOnMarketKey = "title_on_market"
    const val PriceOnMarketKey = "price_on_market"
    const val CurrencyOnMarketKey = "currency_on_market"
    const val MarketPrice = "market_price"
    const val OoapTypeKey = "ooap_type"
    const val ReservedKey = "reserved"
    const val ProductIdKey = "product_id"
    const val MarketProductIdKey = "market_product_id"
    const val MarketServiceIdKey = "market_service_id"
    const val PriceLimitCodeKey = "price_limit_code"
    const val PayTypeCodeKey = "pay_type_code"
    const val ServiceOrderIdKey = "service_order_id"
    const val PurchaseDataKey = "purchase_data"

    /**
     * Reads the cached item-list response for one market, for example file
     * "com.fenvozo.iap.abc.products" for market code "abc", key "product". It returns an empty
     * string when nothing was saved, which restoreProducts treats as "no cache".
     */
    private fun getServerProducts(activity: Activity, marketCode: String): String {
        val sharedPreferences = activity.getSharedPreferences("com.fenvozo.iap.$marketCode.products", Context.MODE_PRIVATE)
        return sharedPreferences.get(activity.applicationContext, "product", "") ?: ""
    }

    /**
     * Numeric server result codes that verify compares against to choose which Result to report.
     */
    enum class IAPServerResponse(val value: Int) {
        SubsSkip(2),
        SuccessButMemberNoMismatch(3),
        SuccessButGuidMismatch(4),
        WaitingVerify(10),
        WaitingSupply(11),
        WaitingNoti(12),
    }

    @JvmStatic
    fun initialize(activity: Activity, headers: Map<String, String>, requestBody: JSONObject?, listener: (result: Result, tid: String?) -> Unit) {
        // The service id comes from constants and goes in the path, so the same body is sent to a
        // different endpoint per service.
        val url = "${Constants.get("gateway_url", "")}/billing-iap/v3.0/init/${Constants.get("service_id", "")}"
        // run_type is added only when a body exists and the runningPlatformType constant is
        // non-empty, so callers passing null send no platform type.
        if (requestBody != null) {
            val runningPlatformType = Constants.get("runningPlatformType", "")
            if (runningPlatformType.isNotEmpty()) {
                requestBody.putIgnoreException("run_type", runningPlatformType)
            }
        }
        // A null body is sent as an empty byte array, not as the text "null".
        val request = Request(
            url,
            HttpMethod.POST,
            requestBody?.toString()?.toByteArray() ?: "".toByteArray(),
            "application/json",
            headers
        ).setModule("IAP").setVersion("2.8.1")
        // A transport-level failure skips parsing and is forwarded unchanged with a null tid.
        Network.performRequest(request) { result, response ->
            if (result.isSuccessful()) {
                try {
                    // A successful result is assumed to carry a response, so the body is decoded
                    // straight to a string.
                    val bodyString = String(response!!.body)
                    val responseJson = JSONObject(bodyString)
                    // getInt throws JSONException when code is missing or not numeric, which lands
                    // in the catch below as code -1.
                    val resultCode = responseJson.getInt(ResponseCodeKey)
                    if (resultCode == 0) {
                        // 성공
                        val data = responseJson.getJSONObject(DataKey)
                        // On success the tid is required; a data object without tid throws and is
                        // reported as a parse error instead of success.
                        val tid = data.getString("tid")
                        listener(Result("com.fenvozo.success", 0, "Success", mapOf(DataKey to data.toString())), tid)
                    } else {
                        // 실패
                        val responseMessage = activity.applicationContext.let {
                            Utils.fetchMessage(it, resultCode)
                        } ?: responseJson.getString(ResponseMessageKey)
                        // When the server sends no debug_message, the user-facing message is
                        // repeated as the debug message.
                        val debugMessage = responseJson.optString(DebugMessageKey, responseMessage)
                        listener(Result("com.fenvozo.server", resultCode, responseMessage, mapOf(
                            "responseCode" to resultCode.toString(),
                            "debugMessage" to debugMessage,
                        )), null)
                    }
                } catch (ex: JSONException) {
                    // Any malformed response is reported as a server error with code -1 and the
                    // exception text, never with a tid.
                    listener(Result.makeServerErrorResult(-1, ex.toString()), null)
                }
            } else {
                listener(result, null)
            }
        }
    }

    @JvmStatic
    fun item(activity: Activity, marketCode: String, languageCode: String, countryCode: String, headers: Map<String, String>, requestBody: JSONObject?, listener: (result: Result, oneTimeProducts: Map<String, JSONObject>, subsProducts: Map<String, JSONObject>) -> Unit) {
        // Unlike the other endpoints, the item list is keyed by market code and localized by the
        // language and nation query parameters.
        val url = "${Constants.get("gateway_url", "")}/billing-iapitem/v3.0/item/iap/$marketCode/${Constants.get("service_id", "")}/list?language=$languageCode&nation=$countryCode"
        val request = Request(
            url,
            HttpMethod.GET,
            requestBody?.toString()?.toByteArray() ?: "".toByteArray(),
            "application/json",
            headers
        ).setModule("IAP").setVersion("2.8.1")
        Network.performRequest(request) { result, response ->
            if (result.isSuccessful()) {
                try {
                    val string = String(response!!.body)
                    val responseJson = JSONObject(string)
                    val resultCode = responseJson.getInt(ResponseCodeKey)
                    val responseMessage = responseJson.getString(ResponseMessageKey)
                    if (resultCode == 0) {
                        // 성공
                        val oneTimeProducts = mutableMapOf<String, JSONObject>()
                        val subsProducts = mutableMapOf<String, JSONObject>()
                        val data = responseJson.getJSONArray(DataKey)
                        // Each entry lands in exactly one map keyed by market_product_id; a later
                        // entry with the same id replaces the earlier one.
                        for (i in 0 until data.length()) {
                            val itemJson = data.getJSONObject(i)
                            val productId = itemJson.getString(MarketProductIdKey)
                            // Only an explicit "N", or a missing field, counts as one-time; any
                            // other value such as "Y" or "" files the item as a subscription.
                            val subscribe = itemJson.optString("subscript_yn", "N")
                            if (subscribe != "N") {
                                subsProducts[productId] = itemJson
                            } else {
                                oneTimeProducts[productId] = itemJson
                            }
                        }
                        // The full response is cached only after every entry parsed, so the cache
                        // holds a list that parsed successfully here.
                        saveStoveProducts(activity, marketCode, responseJson)
                        listener(result, oneTimeProducts, subsProducts)
                    } else {
                        // 실패
                        restoreProducts(activity, marketCode, Result.makeServerErrorResult(resultCode, responseMessage), listener)
                    }
                } catch (ex: JSONException) {
                    // A parse failure reports empty maps and does not fall back to the cache.
                    listener(Result.makeServerErrorResult(-1, ex.toString()), emptyMap(), emptyMap())
                }
            } else {
                // Transport failures also fall back to the cached list.
                restoreProducts(activity, marketCode, result, listener)
            }
        }
    }

    /**
     * Rebuilds the two product maps from the cached response, using the same split rule as item.
     * With a cache, it reports success and hides the original error; without one, it passes the
     * original result with empty maps.
     */
    private fun restoreProducts(activity: Activity, marketCode: String, result: Result, listener: (result: Result, oneTimeProducts: Map<String, JSONObject>, subsProducts: Map<String, JSONObject>) -> Unit) {
        val oneTimeProducts = mutableMapOf<String, JSONObject>()
        val subsProducts = mutableMapOf<String, JSONObject>()
        val string = getServerProducts(activity, marketCode)
        if (string.isNotEmpty()) {
            val responseJson = JSONObject(string)
            val data = responseJson.getJSONArray(DataKey)
            for (i in 0 until data.length()) {
                val itemJson = data.getJSONObject(i)
                val productId = itemJson.getString(MarketProductIdKey)
                val subscribe = itemJson.optString("subscript_yn", "N")
                if (subscribe != "N") {
                    subsProducts[productId] = itemJson
                } else {
                    oneTimeProducts[productId] = itemJson
                }
            }
            // Cached data is reported as plain success, so the listener cannot tell fresh data
            // from a restored copy.
            listener(Result.successResult, oneTimeProducts, subsProducts)
        } else {
            listener(result, oneTimeProducts, subsProducts)
        }
    }

    /**
     * Writes to the same preferences file and key that getServerProducts reads, overwriting the
     * previous list for that market.
     */
    private fun saveStoveProducts(activity: Activity, marketCode: String, response: JSONObject) {
        val sharedPreferences = activity.getSharedPreferences("com.fenvozo.iap.$marketCode.products", Context.MODE_PRIVATE)
        sharedPreferences.put(activity.applicationContext, "product", response.toString())
    }

    @JvmStatic
    fun verify(activity: Activity, verifyType: VerifyType, receipt: Receipt, headers: Map<String, String>, requestBody: JSONObject?, listener: (result: Result, response: Response?, tid: String?, serviceOrderId: String?) -> Unit) {
        // The verify type's enum name goes straight into the path, so renaming a VerifyType
        // constant changes the endpoint called.
        val url = "${Constants.get("gateway_url", "")}/billing-iap/v3.0/verify/${verifyType.name}/${Constants.get("service_id", "")}"
        if (requestBody != null) {
            val runningPlatformType = Constants.get("runningPlatformType", "")
            if (runningPlatformType.isNotEmpty()) {
                requestBody.putIgnoreException("run_type", runningPlatformType)
            }
        }
        val request = Request(
            url,
            HttpMethod.POST,
            requestBody?.toString()?.toByteArray() ?: "".toByteArray(),
            "application/json",
            headers
        ).setModule("IAP").setVersion("2.8.1")
        Network.performRequest(request) { result, response ->
            if (result.isSuccessful()) {
                try {
                    val bodyString = String(response!!.body)
                    val responseJson = JSONObject(bodyString)
                    val resultCode = responseJson.getInt(ResponseCodeKey)

                    // The message is looked up for every code, including 0, though only error
                    // Results use it.
                    val responseMessage = activity.applicationContext.let {
                        Utils.fetchMessage(it, resultCode)
                    } ?: responseJson.getString(ResponseMessageKey)
                    val debugMessage = responseJson.optString(DebugMessageKey, responseMessage)

                    // Both data and its fields are optional here, unlike initialize; any missing
                    // piece becomes null instead of throwing.
                    val (tid, serviceOrderId) = if (responseJson.has(DataKey)) {
                        responseJson.getJSONObject(DataKey).let {
                            val tid = if (it.has("tid")) it.getString("tid") else null
                            val serviceOrderId = if (it.has("service_order_id")) it.getString("service_order_id") else null
                            tid to serviceOrderId
                        }
                    } else {
                        null to null
                    }

                    // The server's tid wins; otherwise the receipt's own tid is reported, so every
                    // branch below receives the same fallback.
                    val outTid = tid ?: receipt.tid

                    // Server codes are remapped into the com.fenvozo.iap domain: 3 or 4 become
                    // 40000, 10 becomes 40006, and 11 or 12 become 40001. The server code stays in
                    // "responseCode", so code 11 yields 40001 with responseCode "11". Every other
                    // nonzero code keeps the com.fenvozo.server domain.
                    if (resultCode == 0) {
                        // 성공
                        listener(Result.successResult, response, outTid, serviceOrderId)
                    } else if (resultCode == IAPServerResponse.SuccessButMemberNoMismatch.value || resultCode == IAPServerResponse.SuccessButGuidMismatch.value) {
                        listener(
                            Result("com.fenvozo.iap", 40000, responseMessage, mapOf("responseCode" to resultCode.toString(), "debugMessage" to debugMessage)),
                            response,
                            outTid,
                            serviceOrderId
                        )
                    } else if (resultCode == IAPServerResponse.WaitingVerify.value) {
                        listener(
                            Result("com.fenvozo.iap", 40006, responseMessage, mapOf("responseCode" to resultCode.toString(), "debugMessage" to debugMessage)),
                            response,
                            outTid,
                            serviceOrderId
                        )
                    } else if (resultCode == IAPServerResponse.WaitingSupply.value || resultCode == IAPServerResponse.WaitingNoti.value) {
                        listener(
                            Result("com.fenvozo.iap", 40001, responseMessage, mapOf("responseCode" to resultCode.toString(), "debugMessage" to debugMessage)),
                            response,
                            outTid,
                            serviceOrderId
                        )
                    } else {
                        listener(
                            Result("com.fenvozo.server", resultCode, responseMessage, mapOf("responseCode" to resultCode.toString(), "debugMessage" to debugMessage)),
                            response,
                            outTid,
                            serviceOrderId
                        )
                    }
                } catch (ex: JSONException) {
                    // Even on a parse error the raw response and the receipt's tid are passed on,
                    // letting the caller inspect what came back.
                    listener(Result.makeServerErrorResult(-1, ex.toString()), response, receipt.tid, null)
                }
            } else {
                // The transport result is forwarded with whatever response the network layer gave,
                // which may be null.
                listener(result, response, receipt.tid, null)
            }
        }
    }

    @JvmStatic
    fun voided(headers: Map<String, String>, requestBody: JSONObject?, listener: (result: Result, voidedPurchaseList: JSONArray) -> Unit) {
        // Voided purchases are listed per service only, with no market or locale in the URL.
        val url = "${Constants.get("gateway_url", "")}/billing-iapitem/v3.0/item/iap/${Constants.get("service_id", "")}/voidedlist"
        val request = Request(
            url,
            HttpMethod.GET,
            requestBody?.toString()?.toByteArray() ?: "".toByteArray(),
            "application/json",
            headers
        ).setModule("IAP").setVersion("2.8.1")
        Network.performRequest(request) { result, response ->
            if (result.isSuccessful()) {
                try {
                    val bodyString = String(response!!.body)
                    val responseJson = JSONObject(bodyString)
                    val resultCode = responseJson.getInt(ResponseCodeKey)
                    val responseMessage = responseJson.getString(ResponseMessageKey)
                    if (resultCode == 0) {
                        // 성공
                        val data = responseJson.getJSONArray(DataKey)
                        // On success the original transport Result is reused and the data array is
                        // passed as-is, without per-entry parsing.
                        listener(result, data)
                    } else {
                        // A nonzero server code yields an empty array, so callers must check the
                        // Result rather than the array's length.
                        listener(Result.makeServerErrorResult(resultCode, responseMessage), JSONArray())
                    }
                } catch (ex: JSONException) {
                    // Malformed JSON, including a missing data array on code 0, is reported as a
                    // server error -1 with an empty array.
                    listener(Result.makeServerErrorResult(-1, ex.toString()), JSONArray())
                }
            } else {
                listener(result, JSONArray())
            }
        }
    }
}
