/*
 * Stand-in for the terms paths that the sign-up and link flows of com.fenvozo.auth call (see
 * PlatformServer): each service's terms contents (State.terms, from stubs/server/auth.json) and
 * the terms each member agreed to (State.agreedTerms).
 */
package kr.ixralio.dev.server;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;
import kr.ixralio.dev.server.State.Account;

import org.json.JSONArray;
import org.json.JSONObject;

final class TermsRoutes {
    static void register() {
        PlatformServer.route("GET /tos/v3.0/contents", TermsRoutes::contents);
        PlatformServer.route("GET /stove-terms/v3.0/agree", TermsRoutes::agreed);
        PlatformServer.route("POST /stove-terms/v3.0/agree", TermsRoutes::agree);
    }

    /** The terms of the asked services (service_id=a,b), as each lists them. */
    static Reply contents(Call call, State state) throws Exception {
        JSONArray value = new JSONArray();
        for (String serviceId : call.query.getOrDefault("service_id", "").split(",")) {
            List<JSONObject> terms = state.terms.get(serviceId);
            if (terms != null) value.put(new JSONObject().put("service_id", serviceId).put("contents_list", new JSONArray(terms)));
        }
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK").put("value", value), value.length() + " services' terms");
    }

    /** The numbers of the terms the caller agreed to. */
    static Reply agreed(Call call, State state) throws Exception {
        Account account = state.account(AuthRoutes.bearer(call));
        JSONArray value = new JSONArray(state.agreedTerms.getOrDefault(account.memberNo, Set.of()));
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK").put("value", value), "member " + account.memberNo + " agreed to " + value);
    }

    /** Saves the caller's choices: each selected type's terms of that service are agreed (Y) or not (N). */
    static Reply agree(Call call, State state) throws Exception {
        Account account = state.account(AuthRoutes.bearer(call));
        Set<Integer> agreed = state.agreedTerms.computeIfAbsent(account.memberNo, k -> ConcurrentHashMap.newKeySet());
        JSONArray services = call.json().optJSONArray("service_infos");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONArray selects = service.optJSONArray("select_list");
            for (int j = 0; selects != null && j < selects.length(); j++) {
                JSONObject select = selects.getJSONObject(j);
                for (JSONObject term : state.terms.getOrDefault(service.getString("service_id"), List.of())) {
                    if (!term.optString("sub_category").equals(select.getString("select_type"))) continue;
                    if (select.getString("agree_yn").equals("Y")) agreed.add(term.getInt("terms_type_no")); else agreed.remove(term.getInt("terms_type_no"));
                }
            }
        }
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK"), "member " + account.memberNo + " agrees to " + agreed);
    }

    private TermsRoutes() {
    }
}
