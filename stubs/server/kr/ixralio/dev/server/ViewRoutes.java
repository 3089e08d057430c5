/*
 * Stand-in for the platform's server paths that the SDK's web views call (see PlatformServer): the
 * popup lists (opening, manual by location, event news) built from stubs/server/view.json, the
 * pages they point at, and coupon use.
 */
package kr.ixralio.dev.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewRoutes {
    static void register() {
        PlatformServer.route("GET /view/v1.0/popup/opening", (call, state) -> list(state.popups.getJSONArray("opening"), "opening"));
        PlatformServer.route("GET /view/v1.0/popup/manual/*", ViewRoutes::manual);
        PlatformServer.route("GET /view/v1.0/news", (call, state) -> list(state.popups.getJSONArray("news"), "news"));
        PlatformServer.route("GET /view/page/*", ViewRoutes::page);
        PlatformServer.route("POST /coupon/v1.0/use", ViewRoutes::useCoupon);
    }

    /** The popups, news and coupon codes the server offers. */
    static void load(State state, String file) throws Exception {
        state.popups = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONArray coupons = state.popups.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) state.couponUses.put(coupons.getString(i), java.util.concurrent.ConcurrentHashMap.newKeySet());
    }

    /** /view/v1.0/popup/manual/<location>: that location's popups; a location with none answers an empty list. */
    static Reply manual(Call call, State state) throws Exception {
        String location = call.path.substring(call.path.lastIndexOf('/') + 1);
        JSONArray popups = state.popups.getJSONObject("manual").optJSONArray(location);
        return list(popups == null ? new JSONArray() : popups, "manual " + location);
    }

    /** {code 0, value {list: [{sequence, url, viewConfiguration}]}}: each popup a partial view of its own page. */
    private static Reply list(JSONArray popups, String what) throws Exception {
        JSONArray list = new JSONArray();
        StringBuilder note = new StringBuilder(what);
        for (int i = 0; i < popups.length(); i++) {
            JSONObject p = popups.getJSONObject(i);
            JSONObject config = new JSONObject().put("displayType", "Partial")
                    .put("bottomCloseButtonType", p.optString("bottomCloseButtonType", "None"))
                    .put("isBottomSheetView", p.optBoolean("isBottomSheetView", false));
            if (p.has("disallowedDay")) config.put("disallowedDay", p.getInt("disallowedDay"));
            list.put(new JSONObject().put("sequence", p.getInt("sequence"))
                    .put("url", PlatformServer.baseUrl() + "/view/page/" + p.getInt("sequence"))
                    .put("viewConfiguration", config));
            note.append(' ').append(p.getInt("sequence"));
        }
        JSONObject body = new JSONObject().put("code", 0).put("message", "OK").put("value", new JSONObject().put("list", list));
        return Reply.json(200, body, note.toString());
    }

    /** /view/page/<sequence>: the popup's page, its title as the heading. */
    static Reply page(Call call, State state) throws Exception {
        String sequence = call.path.substring(call.path.lastIndexOf('/') + 1);
        String title = "Page " + sequence;
        for (JSONArray popups : new JSONArray[]{state.popups.getJSONArray("opening"), state.popups.getJSONArray("news")}) {
            for (int i = 0; i < popups.length(); i++) if (sequence.equals(String.valueOf(popups.getJSONObject(i).getInt("sequence")))) title = popups.getJSONObject(i).getString("title");
        }
        String html = "<html><body><h1>" + title + "</h1></body></html>";
        return new Reply(200, "text/html", html.getBytes(StandardCharsets.UTF_8), title);
    }

    /** {"coupon_code"} for the token's member and character: accepted once, then code 40901; an unknown code 40401. */
    static Reply useCoupon(Call call, State state) throws Exception {
        String[] auth = call.header("Authorization").trim().split("\\s+", 2);
        State.Account account = auth.length < 2 ? null : state.account(auth[1]);
        if (account == null) return Reply.error(401, 40101, "coupon use needs a member's bearer token");
        String code = call.json().optString("coupon_code");
        java.util.Set<String> uses = state.couponUses.get(code);
        if (uses == null) return refused(40401, "unknown coupon " + code);
        if (!uses.add(account.memberNo + ":" + call.header("characterno"))) return refused(40901, "coupon " + code + " already used");
        JSONObject body = new JSONObject().put("code", 0).put("message", "OK").put("value", new JSONObject().put("coupon_code", code));
        return Reply.json(200, body, "coupon " + code + " used by " + account.memberNo);
    }

    /** The platform's refusal of a well-formed request: 200 with the code and message. */
    private static Reply refused(int code, String message) throws Exception {
        return Reply.json(200, new JSONObject().put("code", code).put("message", message), "refused " + code + " " + message);
    }

    private ViewRoutes() {
    }
}
