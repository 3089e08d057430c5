/*
 * Stand-in for the terms paths that the sign-up and link flows of com.fenvozo.auth call (see
 * PlatformServer): each service's terms contents (State.terms, from stubs/server/auth.json; a term
 * with "nations" is for those nations only) and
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

    /** The terms of the asked services (service_id=a,b), as each lists them; a term that names its nations is listed for those only. */
    static Reply contents(Call call, State state) throws Exception {
        JSONArray value = new JSONArray();
        for (String serviceId : call.query.getOrDefault("service_id", "").split(",")) {
            List<JSONObject> terms = state.terms.get(serviceId);
            if (terms == null) continue;
            JSONArray contents = new JSONArray();
            for (JSONObject term : terms) if (listed(term, call.query.get("nation"))) contents.put(term);
            value.put(new JSONObject().put("service_id", serviceId).put("contents_list", contents));
        }
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK").put("value", value), value.length() + " services' terms");
    }

    /** Whether a term is listed for the nation: a term that names its nations is for those only. */
    static boolean listed(JSONObject term, String nation) throws Exception {
        JSONArray nations = term.optJSONArray("nations");
        boolean listed = nations == null;
        for (int i = 0; !listed && i < nations.length(); i++) listed = nations.getString(i).equals(nation);
        return listed;
    }

    /** The numbers of the terms the caller agreed to. */
    static Reply agreed(Call call, State state) throws Exception {
        Account account = state.account(AuthRoutes.bearer(call));
        JSONArray value = new JSONArray(state.agreedTerms.getOrDefault(account.memberNo, Set.of()));
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK").put("value", value), "member " + account.memberNo + " agreed to " + value);
    }

    /**
     * Saves the caller's choices: a listed service's required terms (of the caller's nation) are
     * agreed, and each selected type's terms of that service are agreed (Y) or not (N).
     */
    static Reply agree(Call call, State state) throws Exception {
        Account account = state.account(AuthRoutes.bearer(call));
        Set<Integer> agreed = state.agreedTerms.computeIfAbsent(account.memberNo, k -> ConcurrentHashMap.newKeySet());
        JSONObject body = call.json();
        JSONArray services = body.optJSONArray("service_infos");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            for (JSONObject term : state.terms.getOrDefault(service.getString("service_id"), List.of())) {
                if (term.optString("agree_type").equals("MUST") && listed(term, body.optString("nation"))) agreed.add(term.getInt("terms_type_no"));
            }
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
