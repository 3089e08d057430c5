/*
 * Stand-in for the sign-in providers' servers that the SDK calls (see PlatformServer): Google's
 * OAuth token endpoint (setting google_token_url) and the platform's Play Games paths
 * (/sign/v1.0/gpg/link[/list], /sign/v2.1/{game,mobile}/signin). Answers are computed from the
 * request and State (used codes, Play Games sessions and their recall tokens).
 */
package kr.ixralio.dev.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;
import kr.ixralio.dev.server.State.Account;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProviderRoutes {
    static void register() {
        PlatformServer.route("POST /oauth2/token", ProviderRoutes::googleToken);
        PlatformServer.route("POST /sign/v1.0/gpg/link", ProviderRoutes::gpgLink);
        PlatformServer.route("GET /sign/v1.0/gpg/link/list/*", ProviderRoutes::gpgList);
        PlatformServer.route("POST /sign/v2.1/game/signin", (c, s) -> gpgSignIn(c, s, true));
        PlatformServer.route("POST /sign/v2.1/mobile/signin", (c, s) -> gpgSignIn(c, s, false));
    }

    /**
     * The authorization-code exchange. A code is "<account>.<anything>": the consent the Google
     * account <account> gave on the sign-in page; each code is taken once. The answer's ID token
     * (unsigned) names the account: sub and email.
     */
    static Reply googleToken(Call call, State state) throws Exception {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (String pair : call.text().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String code = form.getOrDefault("code", "");
        if (!"authorization_code".equals(form.get("grant_type")) || form.getOrDefault("client_id", "").isEmpty()
                || form.getOrDefault("client_secret", "").isEmpty() || form.getOrDefault("redirect_uri", "").isEmpty()) {
            return oauthError(400, "invalid_request", "grant_type, client_id, client_secret and redirect_uri are needed");
        }
        if (!code.contains(".") || !state.usedGoogleCodes.add(code)) return oauthError(400, "invalid_grant", "unknown or used code");
        String account = code.substring(0, code.indexOf('.'));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", form.get("client_id"))
                .put("sub", "g-" + Integer.toHexString(account.hashCode())).put("email", account + "@gmail.example");
        String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        JSONObject body = new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 3599)
                .put("token_type", "Bearer").put("scope", "email").put("id_token", idToken);
        return Reply.json(200, body, "tokens for " + claims.getString("email"));
    }

    private static Reply oauthError(int status, String error, String description) throws Exception {
        return Reply.json(status, new JSONObject().put("error", error).put("error_description", description), error);
    }

    /** Links the Play Games session to the caller's account: a new recall token for it. */
    static Reply gpgLink(Call call, State state) throws Exception {
        if (call.header("Authorization").isEmpty()) return AuthRoutes.fail(40101, "sign in first", null);
        Account account = state.account(AuthRoutes.bearer(call));
        String session = call.json().optString("recall_session_id");
        if (account == null || session.isEmpty()) return AuthRoutes.fail(40000, "no account or session", null);
        String recallToken = UUID.randomUUID().toString();
        state.recallTokens.put(recallToken, account);
        state.gpgSessions.computeIfAbsent(session, k -> new CopyOnWriteArrayList<>()).add(recallToken);
        return AuthRoutes.ok(new JSONObject().put("recall_token", recallToken), "session " + session + " linked to " + AuthRoutes.describe(account));
    }

    /** The accounts linked to a session (/list/<service id>/<session>): each one's recall token and user. */
    static Reply gpgList(Call call, State state) throws Exception {
        String session = call.path.substring(call.path.lastIndexOf('/') + 1);
        JSONArray accounts = new JSONArray();
        for (String recallToken : state.gpgSessions.getOrDefault(session, List.of())) {
            Account a = state.recallTokens.get(recallToken);
            accounts.put(new JSONObject().put("recall_token", recallToken).put("member_no", String.valueOf(a.memberNo)).put("user_id", String.valueOf(a.guid)));
        }
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK").put("value", accounts), accounts.length() + " accounts of session " + session);
    }

    /** Sign-in by a recall token (provider GPG). */
    static Reply gpgSignIn(Call call, State state, boolean guid) throws Exception {
        JSONObject providerData = call.json().optJSONObject("provider_data");
        Account account = providerData == null ? null : state.recallTokens.get(providerData.optString("recall_token"));
        if (account == null) return guid ? AuthRoutes.fail(45006, "unregistered GUID", null) : AuthRoutes.fail(41007, "unregistered member", null);
        Reply blocked = AuthRoutes.blocked(state, account, providerData);
        if (blocked != null) return blocked;
        account.loginProvider = "GPG";
        if (guid) account.gameUser = true;
        return AuthRoutes.ok(AuthRoutes.signInValue(state, account, null, guid), "signed in " + AuthRoutes.describe(account) + " by Play Games");
    }

    private ProviderRoutes() {
    }
}
