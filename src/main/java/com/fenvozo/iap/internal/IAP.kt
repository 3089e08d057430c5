/*
 * Declares the internal billing contract plus shared default helpers that implementations reuse:
 * gateway request headers and bodies built from the current access token, the locale and
 * Constants, and background fetches of products and voided purchases. Default methods take the IAP
 * instance explicitly and call back through it, so an implementation that overrides
 * getLanguageCode or getCountryCode changes what the headers and body carry. Product and
 * voided-purchase fetches move to the default thread and report through ProductListCallback and
 * VoidedPurchasesCallback. The companion holds JSON and settings keys and turns a gateway product
 * JSON object into a Product.
 */
package com.fenvozo.iap.internal

import android.app.Activity
import android.os.Build
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.localization.Localization
import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result
import com.fenvozo.iap.Optional
import com.fenvozo.iap.Product
import com.fenvozo.iap.ProductState
import com.fenvozo.iap.ProductType
import com.fenvozo.iap.PurchaseDetail
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal interface IAP {
    fun initialize(listener: (Result) -> Unit)

    fun addListener(listener: (Result, Product?, PurchaseDetail?) -> Unit)

    fun fetchProducts(listener: (Result, List<Product>) -> Unit)

    fun consume(product: Product, listener: (Result) -> Unit)

    fun flush(): Boolean

    fun handleVoidedPurchases(activity: Activity, listener: (Result) -> Unit)

    fun fetchVoidedPurchases(listener: (Result, JSONArray) -> Unit)

    fun removeListener(listener: (Result, Product?, PurchaseDetail?) -> Unit)

    fun setCustomBillingGUID(guid: String)

    fun setListener(listener: (Result, Product?, PurchaseDetail?) -> Unit)

    fun startPurchase(
        activity: Activity,
        product: Product,
        serviceOrderId: String? = null,
        optional: Optional? = null,
        listener: (Result) -> Unit
    )

    fun startPurchase(activity: Activity, product: Product, listener: (Result) -> Unit)

    /**
     * Accept-Language joins the language and country codes from the given IAP, so "en" and "US"
     * give "en-US", and Authorization carries the current access token as a bearer token.
     */
    fun getDefaultHeader(iap: IAP, activity: Activity): MutableMap<String, String> {
        val accessToken = Auth.getAccessToken()
        return mutableMapOf(
            "Authorization" to ("Bearer " + accessToken?.token),
            "Accept-Language" to iap.getLanguageCode(iap) + "-" + iap.getCountryCode(iap),
            "OS-Version" to Build.VERSION.SDK_INT.toString(),
            "SDK-Version" to "2.8.1",
            "gds-info" to Constants.get("gds", ""),
            "SDK-Language" to Localization.getLanguageString(activity)
        )
    }

    /**
     * Needs a signed-in user, because the access token is force-unwrapped and a missing token
     * throws NullPointerException. world_id and character_no are added only when the game profile
     * and that field are present.
     */
    fun getDefaultBody(
        iap: IAP,
        marketCode: String,
        cashGuid: String,
        deliveryMethod: DeliveryMethod,
        languageCode: String = iap.getLanguageCode(iap),
        countryCode: String = iap.getCountryCode(iap)
    ): JSONObject {
        return JSONObject().apply {
            putIgnoreException("market_code", marketCode)
            putIgnoreException("guid", cashGuid)
            putIgnoreException("delivery_method", deliveryMethod.name)
            putIgnoreException("language", languageCode)
            putIgnoreException("nation", countryCode)

            val accessToken = Auth.getAccessToken()!!
            val userId = accessToken.user.userId
            putIgnoreException("user_id", userId)
            val gameProfile = accessToken.user.gameProfile
            gameProfile?.let { it1 ->
                it1.world?.let { putIgnoreException("world_id", it) }
                it1.characterNumber?.let { putIgnoreException("character_no", it.toLong()) }
            }
        }
    }

    /**
     * A locale whose country is a three-digit numeric region, such as 419 in es-419, falls back to
     * the nation constant, which defaults to KR. Any other locale returns its country unchanged.
     */
    fun getCountryCode(iap: IAP): String {
        return Locale.getDefault().let {
            val language = it.language
            val nation = it.country
            val regex = Regex("[0-9]{3}")
            val uNCountryCodes = regex.findAll(nation)
            if (uNCountryCodes.count() > 0) {
                return Constants.get("nation", "KR")
            } else if (language != null) {
                return nation
            } else {
                return Constants.get("nation", "KR")
            }
        }
    }

    fun getLanguageCode(iap: IAP): String {
        return Locale.getDefault().let {
            val language = it.language
            val nation = it.country
            // Falls back to the lang constant, which defaults to ko, only when the locale's
            // language or country is null.
            if (language == null || nation == null) Constants.get("lang", "ko") else language
        }
    }

    fun useCustomBillingGUID(iap: IAP): Boolean {
        return Constants.get(UseCustomBillingGuidKey, false)
    }

    fun fetchStoveProducts(
        iap: IAP,
        gameActivity: Activity,
        marketCode: String,
        languageCode: String = iap.getLanguageCode(iap),
        countryCode: String = iap.getCountryCode(iap),
        listener: (Result, List<Product>, Map<String, JSONObject>, Map<String, JSONObject>) -> Unit
    ) {
        // The gateway call runs on the default thread, and ProductListCallback receives both the
        // listener and iap to deliver the result.
        ThreadHelper.runOnDefaultThread {
            Gateway.item(
                gameActivity,
                marketCode,
                languageCode,
                countryCode,
                iap.getDefaultHeader(iap, gameActivity),
                null, ProductListCallback(listener, iap)
            )
        }
    }

    fun fetchVoidedPurchases(
        iap: IAP,
        gameActivity: Activity,
        listener: (Result, JSONArray) -> Unit
    ) {
        // Same threading as the product fetch, and the result arrives through
        // VoidedPurchasesCallback.
        ThreadHelper.runOnDefaultThread {
            Gateway.voided(
                iap.getDefaultHeader(iap, gameActivity),
                null, VoidedPurchasesCallback(listener)
            )
        }
    }

    // Server errors with status 401, 403 or 500, or error code -1, count as Kong gateway errors
    fun isKongError(iap: IAP, result: Result, response: Response?): Boolean {
        if (result.isServerError()) {

            // && binds tighter than ||, so each null check pairs with its own status test, and
            // error code -1 matches even when response is null.
            if ( response != null &&
                    response.statusCode == 401 ||
                    response != null &&
                    response.statusCode == 403 ||
                    response != null &&
                    response.statusCode == 500 ||
                    result.errorCode == -1) {
                return true
            }

        }
        return false
    }

    companion object {
        const val ModuleName = "IAP"
        const val ResponseCodeKey = "responseCode"
        const val DebugMessageKey = "debugMessage"
        const val LimitYnKey = "limit_yn"
        const val GiftYnKey = "gift_yn"
        const val ServiceIdKey = "service_id"
        const val EShopUrlKey = "eshop_url"
        const val IAPDeliveryMethodSettingKey = "com.fenvozo.iap.delivery_method"
        const val IAPOoapMode = "iap_ooap_mode"
        const val IAPDeliveryMethodKey = "iap_delivery_method"
        const val UseCustomBillingGuidKey = "use_custom_billing_guid"
        const val ServerUrlKey = "gateway_url"
        const val ProductIdKey = "product_id"

        @JvmStatic
        val CustomerSupport: Map<String, String> = mapOf("userAction" to "customerSupport")

        /**
         * Mutable companion state that every IAP implementation shares, and it starts empty.
         */
        var iapResourceMap: Map<String, String> = emptyMap()

        /**
         * Price is stored in micros, so a "price" of 1.99 gives 1990000.0, while a missing or
         * non-numeric price gives NaN from optDouble. The gift and limit flags are true for any
         * value except "N" and false when the key is absent.
         */
        internal fun makeStoveProduct(
            type: ProductType,
            productIdentifier: String,
            stoveProductJsonObject: JSONObject
        ): Product = stoveProductJsonObject.run {
            Product(
                type,
                productIdentifier,
                optString(ProductIdKey),
                optString("product_name"),
                optString("product_desc"),
                optString("price"),
                optString("currency"),
                (optDouble("price") * 1000000),
                ProductState.Available,
                optString(GiftYnKey, "N") != "N",
                optString(LimitYnKey, "N") != "N",
                false,
                "",
                emptyList(),
            )
        }
    }
}
