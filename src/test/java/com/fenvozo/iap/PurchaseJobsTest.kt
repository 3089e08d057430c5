/*
 * Drives the Google billing class end to end inside an AppHost. A guest first signs in through
 * Auth against PlatformServer. Google is then initialized either with the billing client it builds
 * itself or with a PaidBilling market injected by reflection. Purchases, flushes and
 * voided-purchase handling follow, with answer and waitFor pumping the app until a callback fires.
 * The tests then inspect server.iapOrders, the market's lists and the listener events to see what
 * each step left behind, and they tie each refused step to the error code it returns.
 */
package com.fenvozo.iap

import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.fenvozo.auth.AccessToken
import com.fenvozo.auth.Auth
import com.fenvozo.auth.GuestProvider
import com.fenvozo.base.constants.Constants
import com.fenvozo.base.result.Result
import com.fenvozo.iap.google.Google
import com.fenvozo.iap.google.RepaymentActivity
import kr.ixralio.dev.AppHost
import kr.ixralio.dev.server.PlatformServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The billing jobs from Google's entry points to the stand-in server and the market. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test runs in its own host, which
     * end shuts down.
     */
    private val host = AppHost.launch()
    private val server = PlatformServer.state()
    /**
     * Each entry is one call of the purchase listener: the result, the product and the purchase
     * detail.
     */
    private val events = mutableListOf<Triple<Result, Product?, PurchaseDetail?>>()

    @After
    fun end() = host.shutdown()

    /** Starts a call and runs the app until its listener answers. */
    private fun <T> answer(start: ((T) -> Unit) -> Unit): T {
        // The listener may answer synchronously inside start, so answers is collected before the
        // wait; only the first answer is returned.
        val answers = mutableListOf<T>()
        start { answers += it }
        waitFor { answers.isNotEmpty() }
        return answers[0]
    }

    private fun waitFor(done: () -> Boolean) {
        // Pumps the host in 50 ms steps for up to 15 s, then fails if the condition still does not
        // hold.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) host.waitMs(50)
        assertTrue("no answer in 15 s", done())
    }

    /** Auth started and a guest registered, as the game does before it starts billing. */
    private fun signIn() {
        // Orders left by earlier tests are cleared, so a test can assert that there is exactly one
        // order or none.
        server.iapOrders.clear()
        Constants.constants.put("enable_guid", true)
        assertTrue(answer<Result> { Auth.initialize(host.top()!!, it) }.isSuccessful)
        // register answers with a result and a token, which are paired so that answer can hand
        // both back.
        val registered: Pair<Result, AccessToken?> = answer { done -> Auth.register(host.top()!!, GuestProvider(), emptyList()) { r, t -> done(r to t) } }
        assertTrue(registered.first.toString(), registered.first.isSuccessful)
    }

    /** Google as SuperStove makes it; a test may hand it a market that takes payment. */
    private fun google(market: BillingClient? = null): Google = Google(host.top()!!).also { google ->
        market?.let { Google::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(google, it) }
    }

    /**
     * Builds SkuDetails from the JSON the billing library parses; the price text is micros divided
     * by 1e6, so 1_990_000 gives "$1.99".
     */
    private fun sku(id: String, type: String, micros: Long) = SkuDetails(
        JSONObject().put("productId", id).put("type", type).put("price", "$" + micros / 1e6).put("price_amount_micros", micros)
            .put("price_currency_code", "USD").put("title", "$id (SSR)").put("description", id).toString()
    )

    /**
     * Two inapp gem packs and one subs pass; the flag becomes PaidBilling's answer to
     * isFeatureSupported.
     */
    private fun store(subscriptions: Boolean = true) = PaidBilling(subscriptions).apply {
        details += listOf(sku("ssr.gem.100", "inapp", 1_990_000), sku("ssr.gem.550", "inapp", 9_990_000), sku("ssr.pass.month", "subs", 4_990_000))
    }

    /**
     * purchaseState 0 with acknowledged false is read as a paid purchase not yet acknowledged; the
     * signature is built from the token, so each purchase gets its own.
     */
    private fun paid(sku: String, orderId: String, token: String) = Purchase(
        JSONObject().put("orderId", orderId).put("packageName", host.app.packageName).put("productId", sku)
            .put("purchaseTime", 1).put("purchaseState", 0).put("purchaseToken", token).put("acknowledged", false).toString(),
        "signature-$token"
    )

    /**
     * The OK result passed to onPurchasesUpdated, as the market reports a completed payment.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    /** Signed in, initialized over the market, with the game's purchase listener set. */
    private fun ready(market: PaidBilling): Google {
        // The order matters: sign in, inject the market before initialize, then set the GUID and
        // the listener, which startPurchase checks.
        signIn()
        val google = google(market)
        assertTrue(answer<Result> { google.initialize(it) }.isSuccessful)
        google.setCustomBillingGUID("guid-1")
        google.setListener { result, product, detail -> events += Triple(result, product, detail) }
        return google
    }

    /**
     * Unwraps the product list from fetchProducts and drops its result.
     */
    private fun products(google: Google): List<Product> = answer { done -> google.fetchProducts { _, products -> done(products) } }

    @Test
    fun withoutPlayStoreTheServersProductsAreListedAndAPurchaseStopsAtTheMarket() {
        signIn()
        val google = google()
        // No market was injected, so initialize fails and puts the billing response code into
        // userInfo.
        val initialized: Result = answer { google.initialize(it) }
        assertEquals(40002, initialized.errorCode)
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE.toString(), initialized.userInfo!!["responseCode"])

        // The server still lists its products after initialize failed; stoveProductId holds ids
        // such as SSR_GEM_100, while productIdentifier holds market SKUs such as ssr.pass.month.
        val listed: Pair<Result, List<Product>> = answer { done -> google.fetchProducts { r, p -> done(r to p) } }
        assertTrue(listed.first.isSuccessful)
        assertEquals(listOf("SSR_GEM_100", "SSR_GEM_550", "SSR_PASS_MONTH"), listed.second.map { it.stoveProductId }.sorted())
        assertEquals(ProductType.subs, listed.second.first { it.productIdentifier == "ssr.pass.month" }.type)

        google.setCustomBillingGUID("guid-1")
        google.setListener { result, product, detail -> events += Triple(result, product, detail) }
        // Even with a GUID and a listener, billing never initialized, so the purchase stops with
        // 40007 and no server order is opened.
        val started: Result = answer { google.startPurchase(host.top()!!, listed.second[0], "SO-1", null, it) }
        assertEquals(40007, started.errorCode)
        assertTrue(server.iapOrders.isEmpty())
    }

    @Test
    fun aPaidPurchaseIsInitializedVerifiedAndConsumed() {
        val market = store()
        val google = ready(market)
        val gem = products(google).first { it.stoveProductId == "SSR_GEM_100" }
        // The price, 1_990_000 micros, comes from the market's details.
        assertEquals(1_990_000.0, gem.priceAmountMicros, 0.0)
        assertEquals(ProductState.Available, gem.state)

        // Starting opens one server order under the given service order id and launches the market
        // flow once.
        val started: Result = answer { google.startPurchase(host.top()!!, gem, "SO-game-1", null, it) }
        assertTrue(started.toString(), started.isSuccessful)
        assertEquals(1, market.launched)
        val order = server.iapOrders.values.single()
        assertEquals("SO-game-1", order.getString("service_order_id"))

        // The market takes the payment and reports the purchase.
        val bought = paid("ssr.gem.100", "GPA.1", "token-1").also { market.owned += it }
        google.onPurchasesUpdated(ok, mutableListOf(bought))
        waitFor { events.isNotEmpty() }
        // A single event: the detail carries the server order's tid, the market order id and the
        // service order id, the order is marked verified and token-1 is consumed.
        val (result, product, detail) = events.single()
        assertTrue(result.toString(), result.isSuccessful)
        assertEquals("SSR_GEM_100", product!!.stoveProductId)
        assertEquals(PurchaseDetail(order.getString("tid"), "GPA.1", "SO-game-1"), detail)
        assertEquals("verified", order.getString("state"))
        assertEquals(listOf("token-1"), market.consumed)
    }

    @Test
    fun aPurchaseFailsItsChecks() {
        signIn()
        val market = store().apply { owned += paid("ssr.gem.550", "GPA.9", "token-9") }
        val google = google(market)
        // An inapp product that neither the market nor the server lists.
        val anyProduct = IAP_PRODUCT
        // Before initialize, startPurchase answers 40007.
        assertEquals(40007, answer<Result> { google.startPurchase(host.top()!!, anyProduct, it) }.errorCode)

        assertTrue(answer<Result> { google.initialize(it) }.isSuccessful)
        val listed = products(google)
        // ssr.gem.550 is already in owned, so fetchProducts marks it Purchased.
        assertEquals(ProductState.Purchased, listed.first { it.productIdentifier == "ssr.gem.550" }.state)
        // Initialized, but neither a listener nor a GUID is set yet: 40008.
        assertEquals(40008, answer<Result> { google.startPurchase(host.top()!!, listed[0], it) }.errorCode)

        google.setListener { result, product, detail -> events += Triple(result, product, detail) }
        val gem = listed.first { it.productIdentifier == "ssr.gem.100" }
        // With a listener but no GUID: 40009.
        assertEquals(40009, answer<Result> { google.startPurchase(host.top()!!, gem, it) }.errorCode)

        google.setCustomBillingGUID("guid-1")
        // With everything set, the unlisted product gets 40004 and the owned one 40006; neither
        // opens a server order.
        assertEquals(40004, answer<Result> { google.startPurchase(host.top()!!, anyProduct, it) }.errorCode)
        val owned = listed.first { it.productIdentifier == "ssr.gem.550" }
        assertEquals(40006, answer<Result> { google.startPurchase(host.top()!!, owned, it) }.errorCode)
        assertTrue(server.iapOrders.isEmpty())

        // A purchase the server never opened an order for is refused, and stays with the market.
        google.onPurchasesUpdated(ok, mutableListOf(paid("ssr.gem.100", "GPA.7", "token-7")))
        waitFor { events.isNotEmpty() }
        assertEquals(1002, events.single().first.errorCode)
        assertTrue(market.consumed.isEmpty())
    }

    @Test
    fun flushVerifiesAndConsumesWhatTheMarketHoldsEvenWithoutSubscriptions() {
        // With subscriptions off, every feature check fails; the test shows that flush still
        // handles the in-app purchase.
        val market = store(subscriptions = false)
        val google = ready(market)
        val gem = products(google).first { it.stoveProductId == "SSR_GEM_100" }
        // With a null service order id, the server order still gets one, beginning with SO-.
        assertTrue(answer<Result> { google.startPurchase(host.top()!!, gem, null, null, it) }.isSuccessful)
        val order = server.iapOrders.values.single()
        assertTrue(order.getString("service_order_id").startsWith("SO-"))

        // Paid at the market, but the app never heard of it: the next flush finishes it.
        market.owned += paid("ssr.gem.100", "GPA.2", "token-2")
        // flush reports true, and the work finishes later: token-2 is verified against the open
        // order, consumed and reported through the listener.
        assertTrue(google.flush())
        waitFor { events.isNotEmpty() }
        assertTrue(events.single().first.isSuccessful)
        assertEquals(order.getString("tid"), events.single().third!!.transactionId)
        assertEquals("verified", order.getString("state"))
        assertEquals(listOf("token-2"), market.consumed)
    }

    @Test
    fun aVoidedPurchaseOpensTheRepaymentPageUntilItCloses() {
        signIn()
        val google = google()
        // With no voided orders, the call answers success.
        assertTrue(answer<Result> { google.handleVoidedPurchases(host.top()!!, it) }.isSuccessful)

        // A verified order owned by the signed-in member is written into the server directly and
        // then voided, so the next call has something to repay.
        val memberNo = server.account(Auth.getAccessToken()!!.token).memberNo
        server.iapOrders["4711"] = JSONObject().put("tid", "4711").put("service_order_id", "SO-9").put("product_id", "SSR_GEM_100")
            .put("market_product_id", "ssr.gem.100").put("guid", memberNo.toString()).put("member_no", memberNo).put("state", "verified")
        server.voidIapOrder("4711")
        val answers = mutableListOf<Result>()
        google.handleVoidedPurchases(host.top()!!) { answers += it }
        // The callback is held back while the page is open; the test first waits for
        // RepaymentActivity to be on top.
        waitFor { host.top() is RepaymentActivity }

        // host.js calls the page's bridge; getVoidedPurchases with callback page-1 makes the
        // WebView load a URL carrying that callback id and the voided order's service order id.
        host.js("_StoveJSBridge invoke getVoidedPurchases null page-1")
        val page = host.top()!!.findViewById<WebView>(com.fenvozo.iap.google.R.id.webView)
        waitFor { shadowOf(page).lastLoadedUrl.contains("page-1") }
        assertTrue(shadowOf(page).lastLoadedUrl.contains("SO-9"))
        assertTrue(answers.isEmpty())

        // closeWebview closes the page, and only then does the caller get its answer, as canceled.
        host.js("_StoveJSBridge invoke closeWebview null page-2")
        waitFor { answers.isNotEmpty() }
        assertTrue(answers.single().isCanceled)
    }

    private companion object {
        /**
         * An inapp product with an id that no store or server lists, used where only the order of
         * checks decides the answer.
         */
        val IAP_PRODUCT = Product(
            ProductType.inapp, "ssr.unknown", "SSR_UNKNOWN", "", "", "", "USD", 0.0,
            ProductState.Available, false, false, false, "", emptyList()
        )
    }
}
