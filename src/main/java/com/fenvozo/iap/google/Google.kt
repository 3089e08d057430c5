/*
 * Connects a Play Billing client, builds the product list from server products and market sku
 * details, starts purchases through Gateway, and verifies, consumes or acknowledges finished
 * purchases. Interactive results arrive in onPurchasesUpdated and purchases found later come from
 * queryPurchases; both go through handlePurchase, which sends a receipt to Gateway.verify and
 * reports to every entry in purchaseListeners. Most calls need initialize to have succeeded first,
 * because checkPrerequisites rejects them until onBillingSetupFinished sets initialized.
 * startPurchase also needs inAppSkuDetails or subsSkuDetails, which fetchInAppProducts and
 * fetchSubsProducts fill. Results for callers are posted to the UI thread through task objects.
 */
package com.fenvozo.iap.google

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.fenvozo.auth.Auth
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.json.putIgnoreException
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.log.model.LogTag
import com.fenvozo.base.log.model.logTagList
import com.fenvozo.base.result.Result
import com.fenvozo.base.util.Utils
import com.fenvozo.iap.Optional
import com.fenvozo.iap.Product
import com.fenvozo.iap.ProductState
import com.fenvozo.iap.ProductType
import com.fenvozo.iap.PurchaseDetail
import com.fenvozo.iap.internal.DeliveryMethod
import com.fenvozo.iap.internal.Gateway
import com.fenvozo.iap.internal.IAP
import com.fenvozo.iap.internal.Ooap
import com.fenvozo.iap.internal.Receipt
import com.fenvozo.iap.internal.TransactionManager
import com.fenvozo.iap.internal.VerifyType
import com.fenvozo.log.Log
import com.fenvozo.log.LogEvent
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as its own PurchasesUpdatedListener and BillingClientStateListener, so billing events come
 * back into onPurchasesUpdated, onBillingSetupFinished and onBillingServiceDisconnected on this
 * instance.
 */
class Google constructor(gameActivity: Activity) : IAP,
    PurchasesUpdatedListener, BillingClientStateListener {
    companion object {
        /**
         * Market code passed to TransactionManager, to every default request body and to the
         * server product fetch.
         */
        const val MARKET_CODE = "GOOGLE_PLAY"

        /**
         * Each read builds a new lambda that ignores the Result it is given.
         */
        val callbackFun: (Result) -> Unit
            get() = { _ ->

            }

        var iap: Google? = null

        var handleVoidedPurchasesListener: ((Result) -> Unit)? = null
    }

    private val logPrefix = "Google"
    /**
     * Activity captured at construction. Its applicationContext is used for log events,
     * transaction lookups and meta-data. The purchase and voided-purchase methods may receive a
     * different Activity as a parameter.
     */
    private val activity: Activity = gameActivity

    /**
     * Assigned in the init block after deliveryMethod is resolved, with this instance as its
     * purchase listener.
     */
    internal val billingClient: BillingClient

    /**
     * Per-sku JSON entries keyed by market sku. mergeProduct reads product_id, gift_yn and
     * limit_yn from them. The product responses need an entry for every sku the market returns.
     * consumePurchase treats a sku present in subsJsonMap as a subscription.
     */
    internal var inAppJsonMap = emptyMap<String, JSONObject>()
    internal var subsJsonMap = emptyMap<String, JSONObject>()

    /**
     * Holds a transaction id per sku. The id is read when a purchase arrives and removed only
     * after a consume or acknowledge returns OK.
     */
    internal val transactionManager = TransactionManager(
        gameActivity,
        MARKET_CODE
    )
    /**
     * Filled by the product responses. startPurchaseInternal looks the product up here and fails
     * with InvalidProduct when the sku is absent. consumePurchase uses subsSkuDetails to choose
     * acknowledge over consume.
     */
    private var inAppSkuDetails = emptyMap<String, SkuDetails>()
    private var subsSkuDetails = emptyMap<String, SkuDetails>()

    /**
     * Searched by toProduct using productIdentifier; a purchase whose sku is not listed here maps
     * to a null Product.
     */
    internal var products: List<Product> = emptyList()

    /**
     * Resolved once in init. ONLY enables manual consume and changes which verification results
     * make handlePurchase consume.
     */
    private var deliveryMethod = DeliveryMethod.ALL

    /**
     * Set only by setCustomBillingGUID. When useCustomBillingGUID(this) is true, it replaces the
     * member number as the user id everywhere in this class.
     */
    private var customBillingGuid: String? = null
    /**
     * Each purchase result goes to every entry. setListener adds a wrapper that logs and posts to
     * the UI thread, while addListener adds the raw function. checkPrerequisites fails with 40008
     * while the set is empty.
     */
    internal val purchaseListeners = mutableSetOf<(Result, Product?, PurchaseDetail?) -> Unit>()

    /**
     * Set only in onBillingSetupFinished on OK; until then checkPrerequisites returns
     * NotInitialized 40007.
     */
    private var initialized = false

    /**
     * Holds the wrapped initialize callback between startConnection and onBillingSetupFinished. It
     * is cleared before use so it fires at most once, and a second initialize before setup
     * finishes replaces it.
     */
    private var pendingInitListener: ((Result) -> Unit)? = null

    init {

        // Manifest meta-data takes priority; the Constants value is read only when the meta-data
        // lookup returns null.
        val deliveryMethodFromMetaData = Utils.getStringFromMetaData(
            activity.applicationContext,
            "com.fenvozo.iap.delivery_method"
        )
        val deliveryMethodString = deliveryMethodFromMetaData
            ?: Constants.get("iap_delivery_method", "")
        // An empty string keeps ALL, and a value that DeliveryMethod.from cannot map also falls
        // back to ALL.
        if (deliveryMethodString.isNotEmpty()) {
            this.deliveryMethod =
                DeliveryMethod.from(deliveryMethodString) ?: DeliveryMethod.ALL
        }

        // Enabling pending purchases for one-time products lets PENDING purchases reach
        // onPurchasesUpdated, where they are reported to listeners as Waiting.
        billingClient = BillingClient
            .newBuilder(activity.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
    }

    /**
     * Records a named LogEvent. Parameters are built only when result is non-null, so product and
     * purchaseDetail are dropped on calls without a result, such as flush and
     * setCustomBillingGUID.
     */
    private fun addLogEvent(
        context: Context,
        logEventName: String,
        result: Result? = null,
        product: Product? = null,
        purchaseDetail: PurchaseDetail? = null
    ) {
        var resultObj: JSONObject? = null

        result?.let {
            val obj = JSONObject()
            obj.putIgnoreException("result", it.toJSONObject())
            product?.let { obj.putIgnoreException("product", product.toJSONObject()) }
            purchaseDetail?.let {
                obj.putIgnoreException(
                    "purchaseDetail",
                    purchaseDetail.toJSONObject()
                )
            }
            resultObj = obj
        }

        val logEvent = LogEvent(
            name = logEventName,
            parameters = resultObj
        )
        Log.add(
            context = context,
            event = logEvent
        )
    }

    // Hex-encoded SHA-512 digest of the given value
    private fun getEncrypt(value: String?): String? {
        if (value == null) {
            return null
        }
        val digest = MessageDigest.getInstance("SHA-512").digest(value.toByteArray(Charsets.UTF_8))
        val builder = StringBuilder()
        for (byte in digest) {
            // Adding 0x100 forces a third hex digit that substring(1) cuts off, leaving two
            // zero-padded digits per byte. Byte 10 becomes 266, then "10a", then "0a". Byte -1
            // masks to 255, becomes 511, then "1ff", then "ff".
            builder.append(((byte.toInt() and 0xff) + 0x100).toString(16).substring(1))
        }
        return builder.toString()
    }

    /**
     * STOVE 스토어에서 조회한 상품의 type과 고유아이디(productIdentifier)의 상품이
     * 이미 결제 중이었지만 결제에 성공하지 못하고 결제 중(Waiting) 상태인지 파악하기 위해
     */
    private fun getProductState(
        productType: ProductType,
        purchase: Purchase?
    ): ProductState {
        // Cases are tested in order: no purchase gives Available, and PENDING gives Waiting before
        // the type is checked. An acknowledged subscription gives Available. Everything else gives
        // Purchased, including an acknowledged in-app purchase and an unacknowledged subscription.
        return when {
            purchase == null ->
                ProductState.Available
            purchase.purchaseState == Purchase.PurchaseState.PENDING ->
                ProductState.Waiting
            productType == ProductType.subs && purchase.isAcknowledged ->
                ProductState.Available
            else ->
                ProductState.Purchased
        }
    }

    /**
     * Builds a Product from market sku details plus the per-sku JSON entry passed as jsonMap.
     * jsonObjectMap is chosen separately by comparing productType.name with the inapp sku type
     * string, and is read only for stoveProductId.
     */
    private fun mergeProduct(
        productType: ProductType,
        productState: ProductState,
        skuDetails: SkuDetails,
        jsonMap: JSONObject,
    ): Product {
        val key = skuDetails.sku
        val jsonObjectMap = if (productType.name == BillingClient.SkuType.INAPP) {
            inAppJsonMap
        } else {
            subsJsonMap
        }
        // Falls back to the sku only when the map has no entry at all. An entry without product_id
        // yields optString's empty string instead.
        val stoveProductID = jsonObjectMap[skuDetails.sku]?.optString("product_id") ?: key

        // priceAmountMicros is copied unscaled, so 1,990,000 micros stays 1990000.0. gift and
        // limit are true for any flag value other than exactly "N", so both "Y" and "n" count; a
        // missing flag defaults to "N" and counts as false.
        return Product(
            type = productType,
            state = productState,
            priceAmountMicros = skuDetails.priceAmountMicros.toDouble(),
            localizedDescription = skuDetails.description,
            localizedTitle = skuDetails.title,
            price = skuDetails.price,
            priceCurrencyCode = skuDetails.priceCurrencyCode,
            productIdentifier = skuDetails.sku,
            stoveProductId = stoveProductID,
            gift = jsonMap.optString("gift_yn", "N") != "N",
            limit = jsonMap.optString("limit_yn", "N") != "N",
            isReward = false,
            subscriptionPeriod = skuDetails.subscriptionPeriod,
            freeTrialPeriod = when {
                // An empty freeTrialPeriod from the market becomes an empty list rather than a
                // list holding one empty string.
                skuDetails.freeTrialPeriod.isEmpty() -> emptyList()
                else -> listOf(skuDetails.freeTrialPeriod)
            }
        )
    }

    /**
     * Sends purchases collected by queryPurchases through handlePurchase with isSynchronous true.
     * That selects delayed verification and the wider consume rule. ooapType is PC for a null or
     * empty market orderId. Otherwise it is GP when the sku contains ".rew" in any case, e.g.
     * "gem.REW01", and NO when it does not.
     */
    private fun processPurchases(purchases: HashSet<Purchase>) {
        purchases.forEach { purchase ->
            val itemId = purchase.skus.firstOrNull() ?: ""
            // Stored transaction id for this sku, possibly null; handlePurchase puts "0" in the
            // receipt when it is.
            val transactionId = transactionManager.getTransactionId(activity.applicationContext, itemId)
            handlePurchase(
                purchase = purchase,
                transactionId = transactionId,
                ooapType = if (purchase.orderId.isNullOrEmpty()) {
                    Ooap.OoapType.PC
                } else {
                    if (itemId.contains(".rew", true)) {
                        Ooap.OoapType.GP
                    } else {
                        Ooap.OoapType.NO
                    }
                },
                isSynchronous = true
            )
        }
    }

    /**
     * Looks up market details for the skus of one type. An empty sku list answers at once on the
     * caller's thread without calling the billing client. A null result list becomes empty, and
     * the BillingResult is only logged, so a failed query reaches the listener as an empty list.
     */
    private fun querySkuDetails(
        skuType: String,
        skuList: List<String>,
        listener: (List<SkuDetails>) -> Unit
    ) {
        Logger.trace(
            name = "$logPrefix.querySkuDetailsAsync",
            data = mapOf(
                "sku_type" to skuType,
                "sku_list" to skuList
            )
        )
        if (skuList.isEmpty()) {
            return listener(emptyList())
        }

        val skuDetailsRequestBuilder = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)

        billingClient.querySkuDetailsAsync(skuDetailsRequestBuilder.build()) { result, skuDetailsList ->
            Logger.trace(
                tags = logTagList("billingClient.querySkuDetailsAsync"),
                name = "$logPrefix.querySkuDetailsAsync",
                data = mapOf(
                    "sku_type" to skuType,
                    "sku_list" to skuList,
                    "result_string" to result.toString(),
                    "sku_details_list" to skuDetailsList
                )
            )
            listener(skuDetailsList ?: emptyList())
        }
    }

    /**
     * Adds the function as given, so it runs on whichever thread produces the result and without
     * the log events setListener adds. Because purchaseListeners is a set, adding the same
     * function twice keeps one entry.
     */
    override fun addListener(listener: (Result, Product?, PurchaseDetail?) -> Unit) {
        purchaseListeners.add(listener)
    }

    /**
     * Calls queryPurchases only when prerequisites pass, the iap_ooap_mode constant equals
     * OoapMode.A's name (default N), and a user id exists. setListener calls this when no custom
     * GUID is used; otherwise setCustomBillingGUID calls it once the GUID is stored.
     */
    private fun loadOutOfAppPurchases() {
        val useOOAP =
            checkPrerequisites().isSuccessful &&
                    Constants.get("iap_ooap_mode", Ooap.OoapMode.N.name) ==
                    Ooap.OoapMode.A.name

        if (useOOAP) {
            val userUniqueId =
                if (useCustomBillingGUID(this)) customBillingGuid
                else Auth.getAccessToken()?.user?.memberNumber?.toString()

            Logger.trace(
                name = "$logPrefix.loadOutOfAppPurchases",
                data = mapOf(
                    "user_unique_id" to userUniqueId
                )
            )

            // In custom-GUID mode, checkPrerequisites has already rejected a null or empty GUID,
            // so this check matters mainly for the member-number path.
            if (!userUniqueId.isNullOrEmpty()) {
                queryPurchases()
            }
        }
    }

    /**
     * Returns true as soon as the queries start, not when they finish, and false only when the
     * client is not ready. The subscription query is started inside the in-app callback, so the
     * shared HashSet is never filled by both queries at once.
     */
    private fun queryPurchases(): Boolean {
        if (!billingClient.isReady) {
            return false
        }

        Logger.trace(
            name = "$logPrefix.queryPurchases",
            data = mapOf(
                "billing_client" to billingClient.toString()
            )
        )

        val purchases = HashSet<Purchase>()
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, inAppPurchase ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only PURCHASED in-app items are kept. PENDING ones are logged as waiting and not
                // processed here.
                val (purchased, waiting) = inAppPurchase.partition {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                Logger.trace(
                    name = "$logPrefix.queryPurchases",
                    tags = logTagList("billingClient.queryPurchasesAsync"),
                    data = mapOf(
                        "purchased" to purchased,
                        "waiting" to waiting
                    )
                )
                purchases.addAll(purchased)
            }

            if (isSubscriptionSupported()) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subsPurchase ->
                    if (subsResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // A subscription is kept only if it is PURCHASED and not yet acknowledged.
                        // Acknowledged ones land in the waiting half and are not verified again.
                        val (purchased, waiting) = subsPurchase.partition {
                            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                                    !it.isAcknowledged
                        }
                        Logger.trace(
                            name = "$logPrefix.queryPurchases",
                            tags = logTagList(
                                "billingClient.queryPurchasesAsync",
                                "isSubscriptionSupported() == true"
                            ),
                            data = mapOf(
                                "purchased" to purchased,
                                "waiting" to waiting
                            )
                        )
                        purchases.addAll(purchased)
                    }

                    // processPurchases runs off the billing callback whether or not the
                    // subscription query succeeded, so in-app results are handled even if that
                    // query fails.
                    ThreadHelper.runOnDefaultThread { processPurchases(purchases) }
                }
            } else {
                // Without subscription support, only the in-app results are processed.
                ThreadHelper.runOnDefaultThread { processPurchases(purchases) }
            }
        }
        return true
    }

    /**
     * Public wrapper over consumeProduct. It logs, records an IAP.consume event and hands the
     * result to the UI thread.
     */
    override fun consume(product: Product, listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.consume",
            tags = logTagList(LogTag.CALL),
            data = mapOf(
                "product" to product.toJSONObject()
            )
        )

        consumeProduct(product) { result ->
            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.consume",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to result.toJSONObject()
                )
            )
            addLogEvent(
                context = activity.applicationContext,
                logEventName = "IAP.consume",
                result = result
            )
            ThreadHelper.runOnUiThread(ConsumeResultTask(listener, result))
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned: missing access token, then
     * not initialized (40007), then no listener (40008), then a required custom GUID that is empty
     * (40009). A signed-in caller before setup finishes gets 40007 even with no listener
     * registered.
     */
    private fun checkPrerequisites(): Result {
        Auth.getAccessToken() ?: run {
            return Auth.unauthorizedErrorResult
        }

        if (!initialized) {
            return Result(
                domain = "com.fenvozo.iap",
                code = 40007,
                message = "NotInitialized"
            )
        }

        if (purchaseListeners.size == 0) {
            return Result(
                domain = "com.fenvozo.iap",
                code = 40008,
                message = "ListenerError"
            )
        }

        if (useCustomBillingGUID(this) && customBillingGuid.isNullOrEmpty()) {
            return Result(
                domain = "com.fenvozo.iap",
                code = 40009,
                message = "InvalidUser"
            )
        }

        return Result.successResult
    }

    /**
     * Wraps the listener so each result is logged with a short summary per product (type, state
     * and both ids) and delivered on the UI thread. It then starts the product fetch with this
     * market code.
     */
    override fun fetchProducts(listener: (Result, List<Product>) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.fetchProducts",
            tags = logTagList(LogTag.CALL)
        )
        val callback: (Result, List<Product>) -> Unit = { result, products ->
            addLogEvent(
                context = activity.applicationContext,
                logEventName = "IAP.fetchProducts",
                result = result
            )

            val productList = products.map {
                val productJson = JSONObject()
                productJson.putIgnoreException("type", it.type.name)
                productJson.putIgnoreException("state", it.state.name)
                productJson.putIgnoreException("product_id", it.productIdentifier)
                productJson.putIgnoreException("stove_product_id", it.stoveProductId)
                productJson
            }

            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.fetchProducts",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to result.toJSONObject(),
                    "products" to JSONArray(productList),
                )
            )
            ThreadHelper.runOnUiThread(FetchProductsResultTask(listener, result, products))
        }

        fetchStoveProducts(
            this,
            activity,
            MARKET_CODE,
            listener = StoveProductsFetchCallback(this, callback)
        )
    }

    /**
     * Returns false without querying when prerequisites fail. Otherwise it returns the
     * queryPurchases result, which is false only when the billing client is not ready.
     */
    override fun flush(): Boolean {
        if (!checkPrerequisites().isSuccessful) {
            return false
        }
        val result = queryPurchases()
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.flush",
            tags = logTagList(LogTag.CALL),
            data = mapOf(
                "flush_result" to result
            )
        )
        addLogEvent(activity.applicationContext, "IAP.flush")
        return result
    }

    /**
     * The activity parameter shadows the field. The passed Activity goes to the fetch and its
     * callback, while this.activity supplies the context for the log event.
     */
    override fun handleVoidedPurchases(activity: Activity, listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.handleVoidedPurchases",
            tags = logTagList(LogTag.CALL),
            data = mapOf(
                "activity" to activity
            )
        )
        val callback: (Result) -> Unit = { result ->
            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.handleVoidedPurchases",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to result.toJSONObject()
                )
            )
            addLogEvent(
                context = this.activity.applicationContext,
                logEventName = "IAP.handleVoidedPurchases",
                result = result
            )
            ThreadHelper.runOnUiThread(VoidedResultTask(listener, result))
        }

        fetchVoidedPurchases(
            this,
            activity,
            VoidedPurchasesFetchCallback(activity, this, callback)
        )
    }

    /**
     * Order matters. A missing access token is answered first. A client that is already ready
     * answers without reconnecting. Only otherwise is the callback parked in pendingInitListener
     * before startConnection. The first two paths never pass through onBillingSetupFinished.
     */
    override fun initialize(listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.initialize",
            tags = logTagList(LogTag.CALL)
        )
        val callback: (Result) -> Unit = { result ->
            addLogEvent(
                context = activity.applicationContext,
                logEventName = "IAP.initialize",
                result = result
            )

            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.initialize",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to result.toJSONObject()
                )
            )
            ThreadHelper.runOnUiThread(InitResultTask(listener, result))
        }

        if (Auth.getAccessToken() == null) {
            ThreadHelper.runOnUiThread(NotAuthorizedTask(callback))
            return
        }

        if (billingClient.isReady) {
            ThreadHelper.runOnUiThread(AlreadyReadyTask(callback))
            return
        }

        pendingInitListener = callback
        billingClient.startConnection(this@Google)
    }

    /**
     * Only logs. initialized is left unchanged, and queryPurchases returns false for as long as
     * billingClient.isReady is false.
     */
    override fun onBillingServiceDisconnected() {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.onBillingServiceDisconnected"
        )
    }

    /**
     * On OK, marks the instance initialized. If initialize is waiting, it fetches products and
     * answers through InitFetchCallback. On any other code, the waiting callback gets the failure
     * on the UI thread.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.onBillingSetupFinished",
            data = mapOf(
                "response_code" to billingResult.responseCode,
                "debug_message" to billingResult.debugMessage
            )
        )
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            initialized = true

            // pendingInitListener is cleared before the callback runs, so a repeated setup
            // callback cannot answer the same initialize twice.
            pendingInitListener?.let {
                pendingInitListener = null
                fetchProducts(InitFetchCallback(it))
            }
        } else {
            pendingInitListener?.let {
                pendingInitListener = null
                ThreadHelper.runOnUiThread(InitFailureTask(billingResult, it))
            }
        }
    }

    /**
     * Handles interactive purchase results. With OK, each PURCHASED item goes to handlePurchase
     * with isSynchronous false (active verification), and any other state, such as PENDING, is
     * reported as Waiting 40001. USER_CANCELED and every other code go straight to the listeners
     * with no product. OK with a null list does nothing.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.onPurchasesUpdated",
            data = mapOf(
                "result_string" to billingResult.toString(),
                "purchases" to JSONArray(purchases?.map { it.toString() })
            )
        )

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    val itemId = purchase.skus.firstOrNull() ?: ""
                    // Named orderId, but this is the stored transaction id for the sku; the market
                    // order id is purchase.orderId.
                    val orderId = transactionManager.getTransactionId(activity.applicationContext, itemId)

                    when (purchase.purchaseState) {
                        Purchase.PurchaseState.PURCHASED -> {
                            handlePurchase(
                                purchase = purchase,
                                transactionId = orderId,
                                ooapType = if (purchase.orderId.isNullOrEmpty()) {
                                    Ooap.OoapType.PC
                                } else {
                                    if (itemId.contains(".rew", true)) {
                                        Ooap.OoapType.GP
                                    } else {
                                        Ooap.OoapType.NO
                                    }
                                },
                                isSynchronous = false
                            )
                        }
                        else -> {
                            // toProduct runs once per listener and gives null when the sku is not
                            // in products.
                            purchaseListeners.forEach { listener ->
                                val product = toProduct(purchase)
                                listener(
                                    Result(
                                        domain = "com.fenvozo.iap",
                                        code = 40001,
                                        message = "Waiting"
                                    ),
                                    product,
                                    PurchaseDetail(
                                        transactionId = orderId,
                                        marketOrderId = purchase.orderId,
                                        serviceOrderId = null
                                    )
                                )
                            }
                        }
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseListeners.forEach { listener ->
                    listener(Result.canceledResult, null, null)
                }
            }
            else -> {
                // The market response code and debug message are passed to each listener in
                // userInformationMap alongside MarketError 40002.
                purchaseListeners.forEach { listener ->
                    val infoMap = mapOf(
                        "responseCode" to billingResult.responseCode.toString(),
                        "debugMessage" to billingResult.debugMessage
                    )
                    listener(
                        Result(
                            domain = "com.fenvozo.iap",
                            code = 40002,
                            message = "MarketError",
                            userInformationMap = infoMap
                        ), null, null
                    )
                }
            }
        }
    }

    override fun removeListener(listener: (Result, Product?, PurchaseDetail?) -> Unit) {
        purchaseListeners.remove(listener)
    }

    /**
     * Logs and records the event before the check, so a call with the feature disabled is logged
     * before the exception. Any string, including an empty one, is stored. checkPrerequisites
     * later rejects an empty value with 40009.
     */
    override fun setCustomBillingGUID(guid: String) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.setCustomBillingGUID",
            tags = logTagList(LogTag.CALL),
            data = mapOf(
                "guid" to guid
            )
        )
        addLogEvent(activity.applicationContext, "IAP.setCustomBillingGUID")
        if (!useCustomBillingGUID(this)) {
            throw UnsupportedOperationException("Custom billing guid is not enabled!! check api [enableCustomBillingGUID]")
        }
        this.customBillingGuid = guid
        if (useCustomBillingGUID(this)) {
            loadOutOfAppPurchases()
        }
    }

    /**
     * Registers a new wrapper lambda rather than listener itself; removeListener only removes the
     * object that was added to the set. Without a custom GUID the user id is already known, so
     * out-of-app purchases are loaded right away.
     */
    override fun setListener(listener: (Result, Product?, PurchaseDetail?) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.setListener",
            tags = logTagList(LogTag.CALL)
        )
        val callback: (Result, Product?, PurchaseDetail?) -> Unit = { result, product, purchaseDetail ->
            addLogEvent(
                context = activity.applicationContext,
                logEventName = "IAP.setListener",
                result = result,
                product = product,
                purchaseDetail = purchaseDetail
            )

            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.setListener",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to result.toJSONObject(),
                    "product" to product?.toJSONObject(),
                    "purchase_detail" to purchaseDetail?.toJSONObject()
                )
            )
            ThreadHelper.runOnUiThread(
                ListenerResultTask(
                    listener,
                    result,
                    product,
                    purchaseDetail
                )
            )
        }
        purchaseListeners.add(callback)
        if (!useCustomBillingGUID(this)) {
            this.loadOutOfAppPurchases()
        }
    }

    /**
     * Overload without a service order id or optional data; its result is delivered through
     * StartPurchaseResultTask.
     */
    override fun startPurchase(activity: Activity, product: Product, listener: (Result) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.startPurchase",
            tags = logTagList(LogTag.CALL),
            data = mapOf(
                "activity" to activity,
                "product" to product.toJSONObject()
            )
        )
        startPurchaseInternal(
            activity = activity,
            product = product,
            serviceOrderId = null,
            optional = null
        ) {
            addLogEvent(
                context = this.activity.applicationContext,
                logEventName = "IAP.startPurchase",
                result = it
            )
            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.startPurchase",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to it.toJSONObject()
                )
            )
            ThreadHelper.runOnUiThread(StartPurchaseResultTask(listener, it))
        }
    }

    /**
     * Calls the three-argument fetchVoidedPurchases with this instance and the stored activity,
     * wrapping the listener for logging and UI-thread delivery.
     */
    override fun fetchVoidedPurchases(listener: (Result, JSONArray) -> Unit) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.fetchVoidedPurchases",
            tags = logTagList(LogTag.CALL)
        )
        val callback: (Result, JSONArray) -> Unit = { result, voidedPurchasesList ->
            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.fetchVoidedPurchases",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to result.toJSONObject(),
                    "voided_purchases_list" to voidedPurchasesList
                )
            )
            addLogEvent(
                context = activity.applicationContext,
                logEventName = "IAP.fetchVoidedPurchases",
                result = result
            )
            ThreadHelper.runOnUiThread(VoidedPurchasesResultTask(listener, result, voidedPurchasesList))
        }

        fetchVoidedPurchases(this, activity, callback)
    }

    /**
     * Queries owned in-app purchases first so each product's state can be derived, then continues
     * in onInAppProductsResponse.
     */
    internal fun fetchInAppProducts(
        productsFromStove: List<Product>,
        listener: (Result, List<Product>) -> Unit
    ) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppBillingResult, inAppPurchasesList ->
            onInAppProductsResponse(
                productsFromStove,
                inAppBillingResult,
                inAppPurchasesList,
                listener
            )
        }
    }

    private fun onInAppProductsResponse(
        productsFromStove: List<Product>,
        inAppBillingResult: BillingResult,
        inAppPurchasesList: MutableList<Purchase>,
        listener: (Result, List<Product>) -> Unit
    ) {
        // A failed ownership query ends the fetch with MarketError 40002 and an empty product
        // list.
        if (inAppBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return listener(
                Result(
                    domain = "com.fenvozo.iap",
                    code = 40002,
                    message = "MarketError"
                ), emptyList()
            )
        }

        // Keyed by the first sku. A purchase without skus maps to the empty key, and for duplicate
        // skus the last purchase wins.
        val inAppPurchases = inAppPurchasesList.associateBy { it.skus.firstOrNull() ?: "" }

        // Only server products of inapp type are looked up here; subscriptions go through
        // fetchSubsProducts.
        val productIdentifiers = productsFromStove
            .filter { it.type == ProductType.inapp }
            .map { it.productIdentifier }

        querySkuDetails(BillingClient.SkuType.INAPP, productIdentifiers.toList()) { inAppSkuDetailsList ->
            if (productIdentifiers.isNotEmpty() && inAppSkuDetailsList.isEmpty()) {
                listener(
                    Result(
                        domain = "com.fenvozo.iap",
                        code = 40004,
                        message = "InvalidProduct"
                    ),
                    emptyList()
                )
            } else {
                // Replaces the whole in-app cache, so a sku missing from this answer can no longer
                // be bought through startPurchaseInternal.
                inAppSkuDetails = inAppSkuDetailsList.associateBy { it.sku }
                // getValue throws NoSuchElementException when inAppJsonMap has no entry for a
                // returned sku, so that map must hold every sku that can come back.
                val products = inAppSkuDetailsList.map { details ->
                    mergeProduct(
                        productType = ProductType.inapp,
                        productState = getProductState(ProductType.inapp, inAppPurchases[details.sku]),
                        skuDetails = details,
                        jsonMap = inAppJsonMap.getValue(details.sku)
                    )
                }
                listener(Result.successResult, products)
            }
        }
    }

    /**
     * Same flow as fetchInAppProducts but for subscriptions: ownership query first, then
     * onSubsProductsResponse.
     */
    internal fun fetchSubsProducts(
        productsFromStove: List<Product>,
        listener: (Result, List<Product>) -> Unit
    ) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsBillingResult, subsPurchasesList ->
            onSubsProductsResponse(
                productsFromStove,
                subsBillingResult,
                subsPurchasesList,
                listener
            )
        }
    }

    private fun onSubsProductsResponse(
        productsFromStove: List<Product>,
        subsBillingResult: BillingResult,
        subsPurchasesList: MutableList<Purchase>,
        listener: (Result, List<Product>) -> Unit
    ) {
        if (subsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return listener(
                Result(
                    domain = "com.fenvozo.iap",
                    code = 40002,
                    message = "MarketError"
                ),
                emptyList()
            )
        }

        // Same keying as the in-app map: first sku, empty key for a purchase without skus, and the
        // last duplicate wins.
        val subsPurchases = subsPurchasesList.associateBy { it.skus.firstOrNull() ?: "" }

        val productIdentifiers = productsFromStove
            .filter { it.type == ProductType.subs }
            .map { it.productIdentifier }

        querySkuDetails(BillingClient.SkuType.SUBS, productIdentifiers.toList()) { subsSkuDetailsList ->
            if (productIdentifiers.isNotEmpty() && subsSkuDetailsList.isEmpty()) {
                listener(
                    Result(
                        domain = "com.fenvozo.iap",
                        code = 40004,
                        message = "InvalidProduct"
                    ),
                    emptyList()
                )
            } else {
                // Replacing subsSkuDetails also changes consumePurchase's choice between
                // acknowledge and consume for skus not present in subsJsonMap.
                subsSkuDetails = subsSkuDetailsList.associateBy { it.sku }
                Logger.trace(
                    name = "$logPrefix.subsQueryPurchasesAsync",
                    tags = logTagList("querySkuDetailsAsync"),
                    data = mapOf(
                        "subs_from_market" to JSONObject(subsSkuDetails)
                    )
                )
                // getValue throws when subsJsonMap lacks a returned sku, the same precondition as
                // on the in-app side.
                val products = subsSkuDetailsList.map { details ->
                    mergeProduct(
                        productType = ProductType.subs,
                        productState = getProductState(ProductType.subs, subsPurchases[details.sku]),
                        skuDetails = details,
                        jsonMap = subsJsonMap.getValue(details.sku)
                    )
                }
                listener(Result.successResult, products)
            }
        }
    }

    /**
     * Any response code other than OK is logged as an error and treated as unsupported;
     * queryPurchases then skips the subscription query.
     */
    internal fun isSubscriptionSupported(): Boolean {
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            return true
        } else {
            Logger.trace(
                LogLevel.ERROR,
                name = "$logPrefix.isSubscriptionSupported",
                data = mapOf(
                    "result_string" to billingResult.toString()
                )
            )
            return false
        }
    }

    /**
     * Maps a market purchase back to a listed Product with a state taken from the purchase; there
     * is no null-purchase case as in getProductState. It returns null for a purchase with no sku
     * or an unknown sku, and callers pass that null on.
     */
    private fun toProduct(purchase: Purchase): Product? {
        val sku = purchase.skus.firstOrNull() ?: return null
        val product = products.firstOrNull { it.productIdentifier == sku } ?: return null
        val productType = product.type
        val state = when {
            purchase.purchaseState == Purchase.PurchaseState.PENDING ->
                ProductState.Waiting
            productType == ProductType.subs && purchase.isAcknowledged ->
                ProductState.Available
            else ->
                ProductState.Purchased
        }
        // copy keeps every other field of the listed product, so price, currency and
        // stoveProductId come from the last fetch.
        return product.copy(state = state)
    }

    /**
     * Passes the service order id and optional limits to startPurchaseInternal; its result is
     * delivered through StartPurchaseWithOrderResultTask.
     */
    override fun startPurchase(
        activity: Activity,
        product: Product,
        serviceOrderId: String?,
        optional: Optional?,
        listener: (Result) -> Unit
    ) {
        Logger.trace(
            LogLevel.INFO,
            name = "$logPrefix.startPurchase",
            tags = logTagList(LogTag.CALL),
            data = mapOf(
                "activity" to activity,
                "product" to product.toJSONObject(),
                "service_order_id" to serviceOrderId,
                "optional" to optional?.toJSONObject()
            )
        )
        startPurchaseInternal(
            activity = activity,
            product = product,
            serviceOrderId = serviceOrderId,
            optional = optional
        ) {
            addLogEvent(
                context = this.activity.applicationContext,
                logEventName = "IAP.startPurchase",
                result = it
            )
            Logger.trace(
                LogLevel.INFO,
                name = "$logPrefix.startPurchase",
                tags = logTagList(LogTag.CALLBACK),
                data = mapOf(
                    "result" to it.toJSONObject()
                )
            )
            ThreadHelper.runOnUiThread(StartPurchaseWithOrderResultTask(listener, it))
        }
    }

    /**
     * First fails fast without any query: prerequisites, then a cached sku detail for the product,
     * then a user id. Only after that does it ask asynchronously whether the product is still
     * owned. On success it builds the request body and hands off to Gateway.initialize.
     */
    private fun startPurchaseInternal(
        activity: Activity,
        product: Product,
        serviceOrderId: String?,
        optional: Optional?,
        listener: (Result) -> Unit
    ) {
        val prerequisitesResult = checkPrerequisites()
        if (!prerequisitesResult.isSuccessful) {
            return listener(prerequisitesResult)
        }
        val skuType = product.type.name //ProductType가 inapp.name = "inapp", subs.name = "subs"

        // Relies on ProductType names matching the billing sku type strings; any product not of
        // type inapp is looked up among subscriptions.
        val skuDetails = if (skuType == BillingClient.SkuType.INAPP)
            inAppSkuDetails[product.productIdentifier]
        else
            subsSkuDetails[product.productIdentifier]

        if (skuDetails == null) {
            return listener(
                Result(
                    domain = "com.fenvozo.iap",
                    code = 40004,
                    message = "InvalidProduct"
                )
            )
        }

        // A null id ends the purchase with InvalidUser 40009 in custom-GUID mode, or with the
        // unauthorized result otherwise.
        val userUniqueId = when {
            useCustomBillingGUID(this) -> customBillingGuid
            else -> Auth.getAccessToken()?.user?.memberNumber?.toString()
        } ?: return listener(
            when {
                useCustomBillingGUID(this) ->
                    Result(
                        domain = "com.fenvozo.iap",
                        code = 40009,
                        message = "InvalidUser"
                    )
                else ->
                    Auth.unauthorizedErrorResult
            }
        )

        // An owned in-app product, or an owned but unacknowledged subscription, returns
        // PurchasedNeedFlush 40006, and no request is sent.
        checkPendingPurchase(product) {
            if (it.isSuccessful) {
                Logger.trace(
                    name = "$logPrefix.startPurchaseInternal",
                    tags = logTagList("checkReadyToPurchase"),
                    data = mapOf(
                        "product_id" to product.stoveProductId,
                        "product_identifier" to product.productIdentifier,
                        "result" to it.toJSONObject()
                    )
                )
                // Headers and body are built per attempt, after the ownership check, with the same
                // user id resolved above.
                val defaultHeaders = getDefaultHeader(this, activity)
                val defaultBody = getDefaultBody(this, MARKET_CODE, userUniqueId, deliveryMethod)
                defaultBody.putIgnoreException("product_id", product.stoveProductId)
                // Locale.US fixes the case mapping, so "inapp" becomes "INAPP" on every device. A
                // Turkish default locale would otherwise turn the i into a dotted capital I.
                defaultBody.putIgnoreException("pay_type_code", product.type.name.uppercase(Locale.US))
                defaultBody.putIgnoreException("currency_on_market", product.priceCurrencyCode)
                defaultBody.putIgnoreException("price_on_market", product.priceAmountMicros)
                defaultBody.putIgnoreException("title_on_market", product.localizedTitle)
                defaultBody.putIgnoreException("market_price", product.price)
                // service_order_id, price_limit_code and reserved are added only when present, so
                // absent values never appear as keys.
                serviceOrderId?.let {
                    defaultBody.putIgnoreException("service_order_id", serviceOrderId)
                }
                optional?.let {
                    optional.userLimitCode?.let { userLimitCode ->
                        defaultBody.putIgnoreException("price_limit_code", userLimitCode)
                    }
                    optional.reserved?.let { reserved ->
                        defaultBody.putIgnoreException("reserved", reserved)
                    }
                }
                // PurchaseInitCallback receives the product, activity, user id, listener and
                // cached sku details; this method does not launch the billing flow itself.
                Gateway.initialize(
                    activity,
                    defaultHeaders,
                    defaultBody,
                    PurchaseInitCallback(this, product, activity, userUniqueId, listener, skuDetails)
                )
            } else {
                listener(it)
            }
        }
    }

    /**
     * Chains the in-app and then the subscription ownership query. It answers success only when
     * neither finds a blocking purchase.
     */
    private fun checkPendingPurchase(product: Product, listener: (Result) -> Unit) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppBillingResult, inAppPurchasesList ->
            onInAppOwnedCheck(product, listener, inAppBillingResult, inAppPurchasesList)
        }
    }

    /**
     * Manual consume is allowed only with DeliveryMethod.ONLY; any other method gets
     * NotSupportedAPI 40005 once prerequisites pass.
     */
    private fun consumeProduct(product: Product, listener: (Result) -> Unit) {
        checkPrerequisites().let {
            if (!it.isSuccessful) {
                return listener(it)
            }
        }

        if (deliveryMethod != DeliveryMethod.ONLY) {
            return listener(
                Result(
                    domain = "com.fenvozo.iap",
                    code = 40005,
                    message = "NotSupportedAPI"
                )
            )
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppBillingResult, inAppPurchasesList ->
            onInAppCheckResponse(listener, product, inAppBillingResult, inAppPurchasesList)
        }
    }

    /**
     * A failed in-app or subscription query, or a product with no owned purchase, is reported as
     * InvalidProduct 40004.
     */
    private fun onInAppCheckResponse(
        listener: (Result) -> Unit,
        product: Product,
        inAppBillingResult: BillingResult,
        inAppPurchasesList: MutableList<Purchase>
    ) {
        if (inAppBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return listener(
                Result(
                    domain = "com.fenvozo.iap",
                    code = 40004,
                    message = "InvalidProduct"
                )
            )
        }

        val inAppPurchases = inAppPurchasesList.associateBy { it.skus.firstOrNull() ?: "" }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsBillingResult, subsPurchasesList ->
            onSubsCheckResponse(
                inAppPurchases,
                product,
                listener,
                subsBillingResult,
                subsPurchasesList
            )
        }
    }

    private fun onSubsCheckResponse(
        inAppPurchases: Map<String, Purchase>,
        product: Product,
        listener: (Result) -> Unit,
        subsBillingResult: BillingResult,
        subsPurchasesList: MutableList<Purchase>
    ) {
        if (subsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return listener(
                Result(
                    domain = "com.fenvozo.iap",
                    code = 40004,
                    message = "InvalidProduct"
                )
            )
        }

        val subsPurchases = subsPurchasesList.associateBy { it.skus.firstOrNull() ?: "" }

        // In-app purchases are searched before subscriptions, so a sku present in both maps
        // resolves to the in-app purchase.
        val purchase = when {
            inAppPurchases.containsKey(product.productIdentifier) ->
                inAppPurchases[product.productIdentifier]
            subsPurchases.containsKey(product.productIdentifier) ->
                subsPurchases[product.productIdentifier]
            else ->
                null
        } ?: return listener(
            Result(
                domain = "com.fenvozo.iap",
                code = 40004,
                message = "InvalidProduct"
            )
        )

        // consumePurchase picks acknowledge or consume from the sku's presence in the subscription
        // caches, not from which map the purchase was found in.
        consumePurchase(
            purchase,
            PurchaseResultCallback(listener)
        )
    }

    /**
     * Only PURCHASED items are verified; other states return without any callback. A missing user
     * id is only logged, no listener is called, and the purchase is not consumed here.
     */
    private fun handlePurchase(purchase: Purchase, transactionId: String?, ooapType: Ooap.OoapType, isSynchronous: Boolean) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val userUniqueId = if (useCustomBillingGUID(this)) {
                customBillingGuid
            } else {
                Auth.getAccessToken()?.user?.memberNumber?.toString()
            } ?: return Logger.trace(
                name = "$logPrefix.handlePurchase",
                data = mapOf(
                    "purchase" to purchase.toString(),
                    "user_unique_id" to "null"
                )
            )

            Logger.trace(
                name = "$logPrefix.handlePurchase",
                data = mapOf(
                    "purchase" to purchase.toString(),
                    "user_unique_id" to userUniqueId
                )
            )

            val product = toProduct(purchase)

            // Missing product data falls back to inapp type, empty currency, zero price and empty
            // market price, and a null transaction id becomes "0". The payload is
            // purchase.originalJson Base64-encoded without line breaks and sent with its
            // signature.
            val receipt = Receipt(
                packageName = purchase.packageName,
                orderId = transactionId ?: "0",
                productId = purchase.skus.firstOrNull() ?: "",
                productType = product?.type?.name ?: ProductType.inapp.name,
                currencyOnMarket = product?.priceCurrencyCode ?: "",
                priceOnMarket = product?.priceAmountMicros ?: 0.0,
                marketReceipt = purchase.orderId ?: "",
                payload = Base64.encodeToString(
                    purchase.originalJson.encodeToByteArray(),
                    android.util.Base64.NO_WRAP
                ),
                signature = purchase.signature,
                marketPrice = product?.price ?: ""
            )

            val purchaseData = receipt.toPurchaseData()
            // ooap_type carries the origin chosen by the caller: PC, GP or NO.
            purchaseData.putIgnoreException("ooap_type", ooapType.name)
            val defaultHeaders = getDefaultHeader(this, activity)
            val defaultBody = getDefaultBody(
                this,
                MARKET_CODE,
                userUniqueId,
                deliveryMethod
            )
            defaultBody.putIgnoreException("market_service_id", receipt.serviceId)
            defaultBody.putIgnoreException("purchase_data", purchaseData)

            // Purchases found by queryPurchases are verified with delay; purchases from
            // onPurchasesUpdated are verified with active.
            val verifyType =
                if (isSynchronous) {
                    VerifyType.delay
                } else {
                    VerifyType.active
                }

            Gateway.verify(
                activity = activity,
                verifyType = verifyType,
                receipt = receipt,
                headers = defaultHeaders,
                requestBody = defaultBody,
                listener = { result, response, purchaseId, statusCode ->
                    var isKongError = isKongError(this, result, response)
                    val consumePurchase =
                        if (deliveryMethod == DeliveryMethod.ONLY) {
                            // With ONLY, a purchase is consumed here only when it came from
                            // queryPurchases and verification returned a server error. In every
                            // other case the listeners receive the result instead.
                            isSynchronous && result.isServerError
                        } else {
                            // Other methods consume on success. They also consume a queryPurchases
                            // purchase whose failure is neither an isKongError case nor in the
                            // base network domain. For example, with ALL, a rejected interactive
                            // purchase is not consumed and listeners are told, while the same
                            // rejection on a queried purchase is consumed.
                            result.isSuccessful ||
                                    (!isKongError && isSynchronous && result.domain != "com.fenvozo.base.network")
                        }

                    if (consumePurchase) {
                        consumePurchase(
                            purchase,
                            PurchaseSuccessRetryTask(product, this, result, purchaseId, transactionId, purchase, statusCode)
                        )
                    } else {
                        // PurchaseDetail prefers the id returned by verification over the stored
                        // transaction id and carries statusCode in serviceOrderId.
                        purchaseListeners.forEach { listener ->
                            listener(
                                result,
                                product,
                                PurchaseDetail(
                                    transactionId = purchaseId ?: transactionId,
                                    marketOrderId = purchase.orderId,
                                    serviceOrderId = statusCode
                                )
                            )
                        }
                    }
                }
            )
        }
    }

    /**
     * A sku known as a subscription, from cached details or the JSON map, is acknowledged.
     * Anything else, including a purchase with no sku, is consumed. Stored transaction info is
     * removed only on OK, and the listener always receives the raw BillingResult.
     */
    private fun consumePurchase(purchase: Purchase, listener: (BillingResult) -> Unit) {
        val sku = purchase.skus.firstOrNull() ?: ""
        if (subsSkuDetails.containsKey(sku) || subsJsonMap.containsKey(sku)) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { result ->
                Logger.trace(
                    name = "$logPrefix.consumePurchase",
                    tags = logTagList("billingClient.acknowledgePurchase"),
                    data = mapOf(
                        "result_string" to result.toString()
                    )
                )
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    transactionManager.removeTransactionInfo(
                        activity.applicationContext,
                        sku
                    )
                }
                listener(result)
            }
        } else {
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.consumeAsync(params) { result, purchaseToken ->
                Logger.trace(
                    name = "$logPrefix.consumePurchase",
                    tags = logTagList("billingClient.consumeAsync"),
                    data = mapOf(
                        "result_string" to result.toString(),
                        "purchase_token" to purchaseToken
                    )
                )
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    transactionManager.removeTransactionInfo(
                        activity.applicationContext,
                        sku
                    )
                }
                listener(result)
            }
        }
    }

    private fun onInAppOwnedCheck(
        product: Product,
        listener: (Result) -> Unit,
        inAppBillingResult: BillingResult,
        inAppPurchasesList: MutableList<Purchase>
    ) {
        // A failed in-app query does not block the purchase; control falls through to the
        // subscription check.
        if (inAppBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            val inAppPurchases = inAppPurchasesList.associateBy { it.skus.firstOrNull() ?: "" }

            if (inAppPurchases.containsKey(product.productIdentifier)) {
                return listener(
                    Result(
                        domain = "com.fenvozo.iap",
                        code = 40006,
                        message = "PurchasedNeedFlush"
                    )
                )
            }
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsBillingResult, subsPurchasesList ->
            onSubsOwnedCheck(product, listener, subsBillingResult, subsPurchasesList)
        }
    }

    private fun onSubsOwnedCheck(
        product: Product,
        listener: (Result) -> Unit,
        subsBillingResult: BillingResult,
        subsPurchasesList: List<Purchase>
    ) {
        // A failed subscription query does not block either, and an acknowledged subscription is
        // allowed, so only an unacknowledged owned one returns 40006.
        if (subsBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            val subsPurchases = subsPurchasesList.associateBy { it.skus.firstOrNull() ?: "" }

            if (subsPurchases.containsKey(product.productIdentifier) &&
                !subsPurchases.getValue(product.productIdentifier).isAcknowledged
            ) {
                return listener(
                    Result(
                        domain = "com.fenvozo.iap",
                        code = 40006,
                        message = "PurchasedNeedFlush"
                    )
                )
            }
        }

        // Reached when no blocking purchase was found, including when both ownership queries
        // failed.
        listener(Result.successResult)
    }
}
