/*
 * Stand-in for the sign-in providers' servers that the SDK calls (see PlatformServer): Google's
 * OAuth token endpoint (setting google_token_url), the platform's Play Games paths
 * (/sign/v1.0/gpg/link[/list], /sign/v2.1/{game,mobile}/signin), and the web login pages that
 * AppleLoginActivity and SteamLoginActivity load (settings apple_login_url, steam_login_url and
 * their callbacks). Answers are computed from the request and State (used codes, Play Games
 * sessions and their recall tokens).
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
        PlatformServer.route("GET /apple/auth/authorize", (c, s) -> page("Sign in with Apple", "<form method=post action=/apple/auth/callback>"
                + "<input name=account><button>Continue</button><button name=error value=user_cancelled_authorize>Cancel</button></form>"));
        PlatformServer.route("POST /apple/auth/callback", ProviderRoutes::appleCallback);
        PlatformServer.route("GET /steam/openid/login", (c, s) -> page("Sign in through Steam", "<form method=post>"
                + "<input type=hidden name=return_to value=\"" + c.query.getOrDefault("openid.return_to", "") + "\"><input name=account><button>Sign in</button></form>"));
        PlatformServer.route("POST /steam/openid/login", ProviderRoutes::steamLogin);
        PlatformServer.route("GET /steam/openid/return", (c, s) -> page("Steam", "Signed in as " + c.query.getOrDefault("openid.claimed_id", "nobody")));
    }

    static Reply page(String title, String body) {
        String html = "<!doctype html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html", html.getBytes(StandardCharsets.UTF_8), title);
    }

    static java.util.Map<String, String> form(Call call) {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (String pair : call.text().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    /** An unsigned JWT (header {"alg":"none"}) of the claims. */
    static String unsignedToken(JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * Apple's form_post to the callback: the page's getAppleIdResult() hands the app's bridge
     * {code, state, id_token} (subject from the account typed) or the error.
     */
    static Reply appleCallback(Call call, State state) throws Exception {
        java.util.Map<String, String> form = form(call);
        JSONObject result = form.containsKey("error") || form.getOrDefault("account", "").isEmpty()
                ? new JSONObject().put("error", form.getOrDefault("error", "invalid_request"))
                : new JSONObject().put("code", UUID.randomUUID().toString()).put("state", UUID.randomUUID().toString())
                        .put("id_token", unsignedToken(new JSONObject().put("iss", "https://appleid.apple.com").put("sub", "apple-" + Integer.toHexString(form.get("account").hashCode()))));
        String script = "<script>function getAppleIdResult() { _StoveJSBridge.invoke('close', JSON.stringify(" + result + ")); }</script>";
        return page("Apple", script);
    }

    /** Steam's OpenID answer: back to return_to with the claimed id of the account typed (a 64-bit Steam id from its name). */
    static Reply steamLogin(Call call, State state) {
        java.util.Map<String, String> form = form(call);
        long steamId = 76561197960265728L + (form.getOrDefault("account", "").hashCode() & 0x7fffffffL);
        String claimed = java.net.URLEncoder.encode("https://steamcommunity.com/openid/id/" + steamId, StandardCharsets.UTF_8);
        String location = form.getOrDefault("return_to", "") + "?openid.mode=id_res&openid.claimed_id=" + claimed;
        return page("Steam", "<meta http-equiv=refresh content=\"0;url=" + location + "\">");
    }

    /**
     * The authorization-code exchange. A code is "<account>.<anything>": the consent the Google
     * account <account> gave on the sign-in page; each code is taken once. The answer's ID token
     * (unsigned) names the account: sub and email.
     */
    static Reply googleToken(Call call, State state) throws Exception {
        java.util.Map<String, String> form = form(call);
        String code = form.getOrDefault("code", "");
        if (!"authorization_code".equals(form.get("grant_type")) || form.getOrDefault("client_id", "").isEmpty()
                || form.getOrDefault("client_secret", "").isEmpty() || form.getOrDefault("redirect_uri", "").isEmpty()) {
            return oauthError(400, "invalid_request", "grant_type, client_id, client_secret and redirect_uri are needed");
        }
        if (!code.contains(".") || !state.usedGoogleCodes.add(code)) return oauthError(400, "invalid_grant", "unknown or used code");
        String account = code.substring(0, code.indexOf('.'));
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", form.get("client_id"))
                .put("sub", "g-" + Integer.toHexString(account.hashCode())).put("email", account + "@gmail.example");
        String idToken = unsignedToken(claims);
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

    /** Sign-in by a recall token (provider GPG); v2.1 names the member number too. */
    static Reply gpgSignIn(Call call, State state, boolean guid) throws Exception {
        JSONObject providerData = call.json().optJSONObject("provider_data");
        Account account = providerData == null ? null : state.recallTokens.get(providerData.optString("recall_token"));
        if (account == null) return guid ? AuthRoutes.fail(45006, "unregistered GUID", null) : AuthRoutes.fail(41007, "unregistered member", null);
        Reply blocked = AuthRoutes.blocked(state, account, providerData);
        if (blocked != null) return blocked;
        account.loginProvider = "GPG";
        if (guid) account.gameUser = true;
        JSONObject value = AuthRoutes.signInValue(state, account, null, guid);
        value.getJSONObject("member").put("member_no", String.valueOf(account.memberNo));
        return AuthRoutes.ok(value, "signed in " + AuthRoutes.describe(account) + " by Play Games");
    }

    private ProviderRoutes() {
    }
}
