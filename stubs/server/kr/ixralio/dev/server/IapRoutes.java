/*
 * Stand-in for the billing paths that com.fenvozo.iap calls (see PlatformServer): the product list
 * per service and market (from stubs/server/iap.json), the purchase init that opens an order (a
 * transaction id, and a service order id when the game gave none), the verify that checks a market
 * receipt against its order, and the member's voided purchases. Answers are {code, message, data}
 * with HTTP 200. Verify's own codes: 4 the order belongs to another buyer (guid), 1002 no such order,
 * 1003 the order was verified before, 1004 the receipt is for another product than the order's;
 * init answers 1001 for a product the service does not sell.
 */
package kr.ixralio.dev.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the product lists that load reads into state.iapItems under "sid/market" keys, which items
 * and init look up, and the orders that init stores in state.iapOrders under a tid counted up from
 * state.lastIapTid. Verify only finds an order that init opened, and checks in a fixed order: an
 * order no longer in state init answers 1003 before its product or guid is looked at; then a
 * decoded receipt productId (the request's market_product_id when absent) that differs answers
 * 1004; then a guid mismatch answers 4. Success marks the order verified and stores the market
 * order id.
 */
final class IapRoutes {
    static void register() {
        PlatformServer.route("GET /billing-iapitem/v3.0/item/iap/*", IapRoutes::items);
        PlatformServer.route("POST /billing-iap/v3.0/init/*", IapRoutes::init);
        PlatformServer.route("POST /billing-iap/v3.0/verify/*", IapRoutes::verify);
    }

    static void load(State state, String file) throws Exception {
        JSONObject items = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getJSONObject("items");
        for (String key : items.keySet()) state.iapItems.put(key, items.getJSONArray(key));
    }

    static Reply answer(int code, String message, Object data, String note) throws Exception {
        JSONObject body = new JSONObject().put("code", code).put("message", message);
        if (data != null) body.put("data", data);
        return Reply.json(200, body, note);
    }

    /** .../item/iap/{market}/{sid}/list, or .../item/iap/{sid}/voidedlist for the caller's voided orders. */
    static Reply items(Call call, State state) throws Exception {
        String[] parts = call.path.substring("/billing-iapitem/v3.0/item/iap/".length()).split("/");
        if (parts.length == 2 && parts[1].equals("voidedlist")) {
            State.Account account = state.account(call.header("Authorization").replaceFirst("^Bearer ", ""));
            JSONArray voided = new JSONArray();
            for (JSONObject order : state.iapOrders.values()) {
                if (order.getString("state").equals("voided") && account != null && order.getLong("member_no") == account.memberNo) voided.put(order);
            }
            return answer(0, "Success", voided, voided.length() + " voided for " + parts[0]);
        }
        if (parts.length != 3 || !parts[2].equals("list")) return Reply.error(404, 40400, "no such path: " + call.path);
        JSONArray items = state.iapItems.getOrDefault(parts[1] + "/" + parts[0], new JSONArray());
        return answer(0, "Success", items, items.length() + " items of " + parts[1] + " on " + parts[0]);
    }

    static JSONObject item(State state, String serviceId, String market, String productId) throws Exception {
        JSONArray items = state.iapItems.getOrDefault(serviceId + "/" + market, new JSONArray());
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("product_id").equals(productId)) return items.getJSONObject(i);
        }
        return null;
    }

    static Reply init(Call call, State state) throws Exception {
        String serviceId = call.path.substring(call.path.lastIndexOf('/') + 1);
        JSONObject body = call.json();
        JSONObject item = item(state, serviceId, body.getString("market_code"), body.getString("product_id"));
        if (item == null) return answer(1001, "unknown product", null, "no product " + body.getString("product_id"));
        State.Account account = state.account(call.header("Authorization").replaceFirst("^Bearer ", ""));
        String tid = String.valueOf(state.lastIapTid.incrementAndGet());
        String serviceOrderId = body.optString("service_order_id", "");
        if (serviceOrderId.isEmpty()) serviceOrderId = "SO-" + UUID.randomUUID();
        JSONObject order = new JSONObject().put("tid", tid).put("service_order_id", serviceOrderId)
                .put("product_id", item.getString("product_id")).put("market_product_id", item.getString("market_product_id"))
                .put("guid", body.getString("guid")).put("member_no", account == null ? 0 : account.memberNo).put("state", "init");
        state.iapOrders.put(tid, order);
        return answer(0, "Success", new JSONObject().put("tid", tid).put("service_order_id", serviceOrderId), "order " + tid + " for " + item.getString("product_id"));
    }

    static Reply verify(Call call, State state) throws Exception {
        JSONObject body = call.json();
        JSONObject purchase = body.getJSONObject("purchase_data");
        JSONObject order = state.iapOrders.get(purchase.getString("tid"));
        if (order == null) return answer(1002, "unknown order", null, "no order " + purchase.getString("tid"));
        String tid = order.getString("tid");
        JSONObject data = new JSONObject().put("tid", tid).put("service_order_id", order.getString("service_order_id"));
        JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(purchase.getString("receipt")), StandardCharsets.UTF_8));
        String productId = receipt.optString("productId", purchase.getString("market_product_id"));
        if (!order.getString("state").equals("init")) return answer(1003, "order already verified", data, "order " + tid + " again");
        if (!productId.equals(order.getString("market_product_id")) || !purchase.getString("market_product_id").equals(productId)) {
            return answer(1004, "receipt is for another product", data, "order " + tid + " is " + order.getString("market_product_id") + ", receipt " + productId);
        }
        if (!body.getString("guid").equals(order.getString("guid"))) return answer(4, "guid mismatch", data, "order " + tid + " of another buyer");
        order.put("state", "verified").put("market_order_id", purchase.getString("market_order_id"));
        return answer(0, "Success", data, "order " + tid + " verified (" + call.path.split("/")[4] + ")");
    }

    private IapRoutes() {
    }
}
