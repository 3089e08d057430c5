/*
 * Drives the game's stove_iap ops through AppHost with no Play Store, checking each JSON answer:
 * the capability version, refusals before sign-in and for non-JSON input, the failing initialize
 * and its attempt count, the product list, and the refused purchase and flush. The constructor
 * launches a host and shutdown() closes it after each test. JUnit makes a new instance for each
 * test method, so counters such as the initialize attempt start fresh in every test.
 */
package kr.ixralio.stovesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.ixralio.dev.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's billing ops (stove_iap/*) over Play Billing with no Play Store: the unpaid answers. */
@RunWith(RobolectricTestRunner.class)
public class StoveIapOpsTest {
    private final AppHost host;

    public StoveIapOpsTest() throws Exception {
        host = AppHost.launch();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void initializeReportsTheMarketAndItsBudgetProductsListAndPurchasesStopUnpaid() throws Exception {
        assertEquals(2, host.answer("stove_iap/capabilities", "{}").getInt("version"));
        // This call runs before GameSide.signedIn; after sign-in, the same op below answers a
        // product list instead.
        assertEquals(-2, host.answer("stove_iap/fetchProducts", "{}").getInt("errorCode"));
        assertEquals(-2590, host.answer("stove_iap/initialize", "not json").getInt("errorCode"));
        GameSide.signedIn(host);

        // This first counted initialize answers attempt 1. That shows the non-JSON call above,
        // refused with -2590, did not use up an attempt.
        JSONObject init = host.answer("stove_iap/initialize", "{\"custom_billing_guid\":\"guid-1\",\"deadline_ms\":5000}");
        assertEquals(40002, init.getInt("errorCode"));
        assertEquals("3", init.getString("responseCode"));
        assertEquals(1, init.getInt("attempt"));
        assertEquals("error", host.answer("stove_iap/initStatus", "{}").getString("phase"));
        // answered under the name setCustomBillingGUID
        long id = host.op("stove_iap/setCustomBillingGuid", "{\"custom_billing_guid\":\"guid-1\"}");
        assertTrue(host.await("result " + id + " stove_iap/setCustomBillingGUID ").endsWith("{\"result\":true}"));

        JSONObject listed = host.answer("stove_iap/fetchProducts", "{}");
        JSONArray products = listed.getJSONArray("products");
        // Listing still works after initialize failed. The first product, SSR_GEM_100, is the
        // known item that the purchase below tries.
        assertEquals(3, products.length());
        assertEquals("SSR_GEM_100", products.getJSONObject(0).getString("stoveProductId"));
        assertFalse(listed.getBoolean("needFlush"));

        // An unknown item id is refused with a message, while the known one gets 40007; flush
        // answers false.
        assertEquals("not found product", host.answer("stove_iap/startPurchase", "{\"item_id\":\"SSR_NONE\"}").getString("return_message"));
        assertEquals(40007, host.answer("stove_iap/startPurchase", "{\"item_id\":\"SSR_GEM_100\",\"service_order_id\":\"SO-1\"}").getInt("errorCode"));
        assertFalse(host.answer("stove_iap/flush", "{}").getBoolean("result"));

        // attempts two to five ask the market again; the sixth is refused by the budget
        for (int attempt = 2; attempt <= 5; attempt++) {
            assertEquals(attempt, host.answer("stove_iap/initialize", "{\"custom_billing_guid\":\"guid-1\"}").getInt("attempt"));
        }
        // One attempt at the first initialize plus four in the loop makes five, so this sixth call
        // is the one refused.
        assertEquals(-2597, host.answer("stove_iap/initialize", "{\"custom_billing_guid\":\"guid-1\"}").getInt("errorCode"));
    }
}
