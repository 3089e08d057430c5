/*
 * Stand-in for the platform's paths that com.fenvozo.auth and com.fenvozo.member.auth call (see
 * PlatformServer): the game's config and white list, the GUID API's sign-in family
 * (/sign/v2.0/game/*, /sign/v1.0/game/*), the member API's (/sign/v2.0/mobile/*, /mauth/*), the
 * withdrawal, activation and restriction paths and the launcher app's codes. The accounts, tokens
 * and settings are State's; its settings start from stubs/server/auth.json. Answers are
 * {code, message, value} with HTTP 200; the platform's own errors keep HTTP 200 with their code.
 */
package kr.ixralio.dev.server;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;
import kr.ixralio.dev.server.State.Account;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each handler takes the parsed Call and the one shared State and returns a Reply, which register
 * binds to "METHOD path" in PlatformServer's table. Sign-ins look the account up with find, pass
 * it through blocked (password, sanction, inactive, withdrawn, in that order), then mint tokens in
 * State through tokens and accessToken and shape the answer with signInValue (GUID family) or
 * mauthValue (member API). Routes after sign-in find their account from the Authorization token
 * through bearer. load must fill State before config is asked, since config copies state.config;
 * set changes the same State while the server runs.
 */
final class AuthRoutes {
    /** Provider codes and the account types the SDK gives them. */
    static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("GUEST", 0), Map.entry("SG", 0), Map.entry("SM", 1), Map.entry("FB", 2), Map.entry("TW", 3), Map.entry("NAVER", 6), Map.entry("GP", 9), Map.entry("APPLE", 12), Map.entry("LINE", 13), Map.entry("STEAM", 14), Map.entry("SA", 100), Map.entry("GPG", 101));

    /**
     * Several paths share one handler (v4 and v5 member links, the mauth and sign forms of cancel
     * and activate); the boolean given to signIn, refresh and link picks the GUID family's answer
     * or the member API's.
     */
    static void register() {
        PlatformServer.route("GET /sdk/v2.0/config", AuthRoutes::config);
        // white_user is true only when the query's device_id is in State.whiteDevices.
        PlatformServer.route("GET /maintenance/v2.0/whiteuser/check", (c, s) -> ok(new JSONObject().put("white_user", s.whiteDevices.contains(c.query.get("device_id"))), "white list"));
        PlatformServer.route("POST /sign/v2.0/game/signin", (c, s) -> signIn(c, s, true));
        PlatformServer.route("POST /sign/v2.0/mobile/signin", (c, s) -> signIn(c, s, false));
        PlatformServer.route("POST /sign/v2.0/game/user", AuthRoutes::registerGuid);
        PlatformServer.route("POST /sign/v2.0/game/refresh", (c, s) -> refresh(c, s, true));
        PlatformServer.route("POST /sign/v2.0/mobile/refresh", (c, s) -> refresh(c, s, false));
        PlatformServer.route("POST /sign/v1.0/game/link_channel", (c, s) -> link(c, s, false));
        PlatformServer.route("POST /sign/v1.0/game/link_member", (c, s) -> link(c, s, true));
        PlatformServer.route("POST /sign/v1.0/game/del_channel", AuthRoutes::unlink);
        PlatformServer.route("POST /mauth/v5/member", AuthRoutes::join);
        PlatformServer.route("POST /mauth/v4/link", AuthRoutes::memberLink);
        PlatformServer.route("POST /mauth/v5/link", AuthRoutes::memberLink);
        PlatformServer.route("POST /mauth/v4/member/withdraw", AuthRoutes::withdraw);
        PlatformServer.route("POST /mauth/v4/member/withdraw/cancel", AuthRoutes::cancelWithdrawal);
        PlatformServer.route("POST /sign/v1.0/member/withdraw/cancel", AuthRoutes::cancelWithdrawal);
        PlatformServer.route("POST /mauth/v4/member/activate", AuthRoutes::activate);
        PlatformServer.route("POST /sign/v1.0/member/activate", AuthRoutes::activate);
        PlatformServer.route("POST /sign/v1.0/game/withdraw", AuthRoutes::gameWithdraw);
        PlatformServer.route("GET /sign/v1.0/game/withdraw", AuthRoutes::gameWithdrawState);
        PlatformServer.route("POST /sign/v1.0/game/withdraw/cancel", AuthRoutes::cancelGameWithdraw);
        PlatformServer.route("GET /mauth/v4/restrict", AuthRoutes::restrict);
        PlatformServer.route("POST /mauth/v4/app/temp_code", AuthRoutes::tempCode);
        PlatformServer.route("POST /mauth/v4/app/auth_code", AuthRoutes::authCode);
    }

    /** The server's own settings: the config, versions, maintenance, restrictions and accounts to start with. */
    static void load(State state, String file) throws Exception {
        // The whole file is read as UTF-8; "config" is the one required key, and a file without it
        // makes getJSONObject throw, so load fails before any account is made.
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), java.nio.charset.StandardCharsets.UTF_8));
        state.config = settings.getJSONObject("config");
        state.minVersion = settings.optString("min_version", "0");
        state.latestVersion = settings.optString("latest_version", "0");
        state.storeUrl = settings.optString("store_url", "");
        state.maintenance = settings.optJSONObject("maintenance");
        // Absent keys keep the value State already had.
        state.tokenExpiresSec = settings.optLong("token_expires_sec", state.tokenExpiresSec);
        state.emailLinkFollowedAfterMs = settings.optLong("email_link_followed_after_ms", state.emailLinkFollowedAfterMs);
        JSONObject restrictions = settings.optJSONObject("restrictions");
        // Restriction messages are added over what State holds, keyed by ban code; nothing is
        // cleared first.
        if (restrictions != null) for (String banCd : restrictions.keySet()) state.restrictions.put(banCd, restrictions.getString(banCd));
        JSONObject terms = settings.optJSONObject("terms");
        if (terms != null) for (String serviceId : terms.keySet()) {
            JSONArray list = terms.getJSONArray(serviceId);
            java.util.List<JSONObject> contents = new java.util.ArrayList<>();
            for (int i = 0; i < list.length(); i++) contents.add(list.getJSONObject(i));
            state.terms.put(serviceId, contents);
        }
        JSONArray accounts = settings.optJSONArray("accounts");
        // The null check sits in the loop condition, so a settings file without "accounts" seeds
        // none.
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            Account account = state.newAccount();
            // A seeded account gets exactly one provider, which is also its login provider.
            account.providers.put(a.getString("provider_cd"), a.getString("provider_user_id"));
            account.loginProvider = a.getString("provider_cd");
            account.status = a.optString("status", "active");
            account.password = a.optString("password", null);
            // Without ban_days the sanction lasts 36,500 days, about a hundred years.
            if (a.has("ban_cd")) ban(account, a.getString("ban_cd"), a.optInt("ban_days", 36_500));
            // A seeded withdrawn account starts its grace period at load time, so blocked answers
            // 44001 until withdrawGraceMs has passed and 44002 after.
            if (account.status.equals("withdrawn")) {
                account.withdrawRequestMs = System.currentTimeMillis();
                account.withdrawMs = account.withdrawRequestMs + state.withdrawGraceMs;
            }
        }
    }

    static Reply ok(JSONObject value, String note) throws Exception {
        return Reply.json(200, new JSONObject().put("code", 0).put("message", "OK").put("value", value), note);
    }

    /** The platform's own error: HTTP 200, its code, message and value. */
    static Reply fail(int code, String message, JSONObject value) throws Exception {
        JSONObject body = new JSONObject().put("code", code).put("message", message);
        // The value is left out when null, so most errors carry only code and message.
        if (value != null) body.put("value", value);
        return Reply.json(200, body, "error " + code + " " + message);
    }

    static Reply config(Call call, State state) throws Exception {
        // A copy through toString, so the update and maintenance keys put below never reach
        // state.config.
        JSONObject value = new JSONObject(state.config.toString());
        // A request without game_version counts as "0". With min "1.2" and latest "1.3", "1.2.5"
        // is not older than "1.2" (parts 1, 2 match, then 5 against a missing 0) but is older than
        // "1.3" (2 < 3), so it gets OPTIONAL_UPDATE.
        String version = call.query.getOrDefault("game_version", "0");
        String update = older(version, state.minVersion) ? "ENFORCE_UPDATE" : older(version, state.latestVersion) ? "OPTIONAL_UPDATE" : null;
        // update_version takes min_version when the settings put latest below it, so the client is
        // never pointed below the enforced floor.
        value.put("update_config", update == null ? JSONObject.NULL : new JSONObject().put("update_type", update).put("latest_version", state.latestVersion)
                .put("update_version", older(state.latestVersion, state.minVersion) ? state.minVersion : state.latestVersion).put("update_url", state.storeUrl));
        // maintenance_config is JSON null while maintenance is off.
        value.put("maintenance_config", state.maintenance == null ? JSONObject.NULL : state.maintenance);
        return ok(value, "config for " + version + (update == null ? "" : " " + update) + (state.maintenance == null ? "" : " MAINTENANCE"));
    }

    /** Dotted versions compared number by number: "1.0.9" is older than "1.0.10". */
    static boolean older(String version, String than) {
        // Parts a version lacks count as 0, so "2.1" and "2.1.0" are equal and neither is older.
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            // The first part that differs decides; later parts are not looked at.
            if (x != y) return x < y;
        }
        return false;
    }

    private static long parse(String number) {
        try {
            // Non-digits are stripped first, so "3b7" reads as 37; a part with no digits leaves ""
            // and parseLong's NumberFormatException turns it into 0.
            return Long.parseLong(number.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The provider's user in a sign-in body: provider_data's user_id, else its token or auth code. */
    static String providerUserId(JSONObject providerData) throws Exception {
        // optString gives "" for a missing key, so the first non-empty of user_id, token and
        // authcode wins; none gives "", which registerGuid rejects with 40000.
        for (String key : new String[]{"user_id", "token", "authcode"}) {
            if (!providerData.optString(key).isEmpty()) return providerData.getString(key);
        }
        return "";
    }

    static Account find(State state, String code, JSONObject providerData) throws Exception {
        // SA accounts are found by the launcher's auth code; get leaves the code in place here,
        // whereas authCode removes it.
        if (code.equals("SA")) return state.stoveAppAuthCodes.get(providerData.optString("authcode"));
        return state.account(code, providerUserId(providerData));
    }

    /** Null for an account that may sign in; else the answer for its password, sanction or state. */
    static Reply blocked(State state, Account account, JSONObject providerData) throws Exception {
        // The password is checked only when the account has one and the body sends one; a body
        // without a password passes this check.
        if (account.password != null && providerData.has("password") && !account.password.equals(providerData.getString("password"))) {
            return fail(10101, "wrong password", null);
        }
        // Any ban code blocks; the ban's dates are only reported, not compared with now.
        if (account.banCd != null) {
            return fail(43104, "sanctioned", new JSONObject().put("RESTRICT", new JSONObject().put("banCd", account.banCd)
                    .put("banStartDt", account.banStartMs).put("banEndDt", account.banEndMs)));
        }
        if (account.status.equals("inactive")) {
            // An inactive account still receives an access token, which activate needs in its
            // Authorization header.
            return fail(44000, "inactive account", new JSONObject().put("access_token", accessToken(state, account)).put("member_no", String.valueOf(account.memberNo)));
        }
        if (account.status.equals("withdrawn")) {
            // Past withdrawMs the answer carries no token; inside the grace period it carries one
            // so the withdrawal can be cancelled, with both times as epoch milliseconds in
            // strings.
            if (System.currentTimeMillis() >= account.withdrawMs) return fail(44002, "withdrawal completed", null);
            return fail(44001, "withdrawn account", new JSONObject().put("access_token", accessToken(state, account))
                    .put("withdraw_dt", String.valueOf(account.withdrawMs))
                    .put("withdraw_request_dt", String.valueOf(account.withdrawRequestMs)));
        }
        return null;
    }

    static String accessToken(State state, Account account) throws Exception {
        String token = UUID.randomUUID().toString();
        // With token_expires_sec 3600 the token expires 3,600,000 ms from now; it records the
        // member number as a string.
        state.tokens.put(token, new State.Token(String.valueOf(account.memberNo), System.currentTimeMillis() + state.tokenExpiresSec * 1000));
        return token;
    }

    /** New tokens for the account; the refresh token is kept when one is given. */
    static JSONObject tokens(State state, Account account, String refreshToken) throws Exception {
        // A given refresh token is reused as is and not checked again here; only a new one is
        // registered to the account.
        if (refreshToken == null) {
            refreshToken = UUID.randomUUID().toString();
            state.refreshTokens.put(refreshToken, account);
        }
        String accessToken = accessToken(state, account);
        // Ties the fresh access token to its refresh token; get finds the Token just put by
        // accessToken.
        state.tokens.get(accessToken).refreshToken = refreshToken;
        return new JSONObject().put("access_token", accessToken).put("expires_in", String.valueOf(state.tokenExpiresSec)).put("refresh_token", refreshToken);
    }

    static int type(String code) {
        // Codes outside TYPES report account type 99.
        return TYPES.getOrDefault(code, 99);
    }

    static String mainProvider(Account account) {
        // The first key in the providers map's iteration order is taken as MAIN, read under the
        // map's own lock; an account with no providers (a guest) counts as GUEST.
        synchronized (account.providers) {
            return account.providers.isEmpty() ? "GUEST" : account.providers.keySet().iterator().next();
        }
    }

    /** The sign-in family's answer: tokens, user (GUID or member number) and member. */
    static JSONObject signInValue(State state, Account account, String refreshToken, boolean guid) throws Exception {
        JSONObject value = tokens(state, account, refreshToken);
        // The GUID family reports the provider used for this login, the member API the MAIN one.
        String login = guid ? account.loginProvider : mainProvider(account);
        JSONObject member = new JSONObject().put("account_type", type(login)).put("person_verify_yn", "N")
                .put("country_cd", account.country).put("login_country_cd", account.country).put("email_verify_yn", account.emailVerified ? "Y" : "N");
        // Types 0 (GUEST, SG) have no provider id to report; a guest's id is kept in guestId, not
        // in providers.
        if (type(login) != 0) member.put("provider_user_id", account.providers.get(login));
        // For an email member the email is the SM provider's user id.
        if (login.equals("SM")) member.put("email", account.providers.get("SM"));
        JSONArray providers = new JSONArray();
        String main = mainProvider(account);
        synchronized (account.providers) {
            for (Map.Entry<String, String> p : account.providers.entrySet()) {
                providers.put(new JSONObject().put("provider_cd", p.getKey()).put("provider_user_id", p.getValue())
                        .put("account_type", type(p.getKey())).put("provider_type", p.getKey().equals(main) ? "MAIN" : "SUB"));
            }
        }
        // user_id is the GUID for the game family and the member number for the member API.
        return value.put("user", new JSONObject().put("user_id", String.valueOf(guid ? account.guid : account.memberNo)).put("providers", providers))
                .put("member", member);
    }

    /** The mauth answer: tokens and account_info. */
    static JSONObject mauthValue(State state, Account account) throws Exception {
        String main = mainProvider(account);
        JSONObject info = new JSONObject().put("member_no", account.memberNo).put("account_type", type(main))
                .put("country_cd", account.country).put("person_verify_yn", "N");
        if (type(main) != 0) info.put("provider_user_id", account.providers.get(main));
        if (main.equals("SM")) info.put("email", account.providers.get("SM")).put("email_verify_yn", account.emailVerified ? "Y" : "N");
        // Each mauth answer starts a new refresh token; email_verify_yn is given only when SM is
        // the MAIN provider.
        return tokens(state, account, null).put("account_info", info);
    }

    static String describe(Account account) {
        return "member " + account.memberNo + " (" + (account.providers.isEmpty() ? "guest" : String.join(",", account.providers.keySet())) + ")";
    }

    /** Under a captcha demand, a request without a solved captcha's token gets 49700 (the token is used up). */
    static Reply captchaDemanded(Call call, State state) throws Exception {
        // With no demand every request passes; under a demand the Captcha-Token header's value is
        // removed from captchaTokens, so each solved token lets exactly one request through.
        if (!state.captchaDemand || state.captchaTokens.remove(call.header("Captcha-Token"))) return null;
        return fail(49700, "captcha required", null);
    }

    /** Sanctions the account from now for that many days. */
    static void ban(Account account, String banCd, int days) {
        account.banStartMs = System.currentTimeMillis();
        // days is widened by the long factor: 36,500 days give 3,153,600,000,000 ms, far past int
        // range.
        account.banEndMs = account.banStartMs + days * 86_400_000L;
        account.banCd = banCd;
    }

    /**
     * The stand-in's operation switches, for a run from the start (tests set State): "maintenance"
     * (a notice's message, or "off"), "min_version" / "latest_version" (an older game version must /
     * may update), "captcha" (true: sign-ins and registrations ask for a captcha) and "sanction"
     * ("memberNo:banCd:days"). Returns what is now set.
     */
    public static String set(String name, String value) throws Exception {
        State state = PlatformServer.state();
        switch (name) {
            // A notice window from now to two hours (7,200,000 ms) later; "off" clears it.
            case "maintenance" -> state.maintenance = value.equals("off") ? null : new JSONObject().put("notice_title", "Maintenance")
                    .put("notice_message", value).put("notice_url", PlatformServer.baseUrl() + "/notice")
                    .put("notice_start_dt", System.currentTimeMillis()).put("notice_end_dt", System.currentTimeMillis() + 2 * 3_600_000L);
            case "min_version" -> state.minVersion = value;
            case "latest_version" -> state.latestVersion = value;
            // parseBoolean: anything but "true" in any case turns the demand off.
            case "captcha" -> state.captchaDemand = Boolean.parseBoolean(value);
            case "sanction" -> {
                // "12:B01:3" bans member 12 with code B01 for 3 days; fewer than three parts
                // throw, and an unknown member number hands null to ban.
                String[] parts = value.split(":");
                ban(state.accounts.get(Long.parseLong(parts[0])), parts[1], Integer.parseInt(parts[2]));
            }
            default -> throw new IllegalArgumentException("no switch " + name);
        }
        return name + " " + value;
    }

    static Reply signIn(Call call, State state, boolean guid) throws Exception {
        // The captcha is checked before the body is read, so a refused request leaves no trace in
        // State.
        Reply captcha = captchaDemanded(call, state);
        if (captcha != null) return captcha;
        JSONObject body = call.json();
        String code = body.optString("provider_cd");
        // A missing provider_data acts as an empty object, so the lookup runs with an empty user
        // id.
        JSONObject providerData = body.optJSONObject("provider_data") == null ? new JSONObject() : body.getJSONObject("provider_data");
        Account account = find(state, code, providerData);
        // The same miss answers 45006 in the GUID family and 41007 in the member API, whose
        // clients tell the two apart.
        if (account == null) return guid ? fail(45006, "unregistered GUID", null) : fail(41007, "unregistered member", null);
        Reply blocked = blocked(state, account, providerData);
        if (blocked != null) return blocked;
        // an email member (made by the member API) becomes the game's user only by registering for it
        if (guid && code.equals("SM") && !account.gameUser) return fail(45006, "not a game user yet", null);
        // An SG sign-in is stored as GUEST, so signInValue reports type 0 and no provider id.
        account.loginProvider = code.equals("SG") ? "GUEST" : code;
        // Only a GUID-family sign-in makes the account a game user; the member API's leaves that
        // flag as it was.
        if (guid) account.gameUser = true;
        return ok(signInValue(state, account, null, guid), "signed in " + describe(account));
    }

    static Reply registerGuid(Call call, State state) throws Exception {
        Reply captcha = captchaDemanded(call, state);
        if (captcha != null) return captcha;
        JSONObject body = call.json();
        String code = body.optString("provider_cd");
        JSONObject providerData = body.optJSONObject("provider_data") == null ? new JSONObject() : body.getJSONObject("provider_data");
        Account account = find(state, code, providerData);
        if (account == null) {
            String id = providerUserId(providerData);
            // A new account needs a provider user id; an empty one is refused before anything is
            // created.
            if (id.isEmpty()) return fail(40000, "no provider user", null);
            // Email members are made only by join, so an unknown email cannot register here.
            if (code.equals("SM")) return fail(41007, "unregistered email", null);
            account = state.newAccount();
            // A guest keeps its id in guestId and no providers, so mainProvider reports it as
            // GUEST.
            if (code.equals("GUEST")) account.guestId = id; else account.providers.put(code, id);
        } else {
            Reply blocked = blocked(state, account, providerData);
            if (blocked != null) return blocked;
        }
        account.loginProvider = code;
        account.gameUser = true;
        return ok(signInValue(state, account, null, true), "game user " + account.guid + " of " + describe(account));
    }

    static Reply refresh(Call call, State state, boolean guid) throws Exception {
        String refreshToken = call.json().optString("refresh_token");
        // Sign-in accounts are found by refresh token; the same token is passed on to signInValue
        // and so comes back unchanged.
        Account account = state.refreshTokens.get(refreshToken);
        if (account == null) return fail(44010, "invalid refresh token", null);
        // An empty provider_data skips the password check, but sanctions, inactivity and
        // withdrawal still block a refresh.
        Reply blocked = blocked(state, account, new JSONObject());
        if (blocked != null) return blocked;
        return ok(signInValue(state, account, refreshToken, guid), "refreshed " + describe(account));
    }

    /**
     * Links a provider account to the caller's game user (a guest's first becomes its MAIN one). A
     * member's link takes over a member that has no game user yet (one just registered for it).
     */
    static Reply link(Call call, State state, boolean member) throws Exception {
        Account account = state.account(bearer(call));
        JSONObject body = call.json();
        String code = body.optString("provider_cd");
        JSONObject providerData = body.optJSONObject("provider_data") == null ? new JSONObject() : body.getJSONObject("provider_data");
        String id = providerUserId(providerData);
        Account owner = state.account(code, id);
        // Another account holds this provider id: a GUID link is always refused, and a member link
        // is refused when that account is already a game user.
        if (owner != null && owner != account) {
            if (!member || owner.gameUser) return fail(45011, "provider account used by another user", new JSONObject().put("provider_cd", code));
            // The taken-over account is dropped from State.accounts, so its member number no
            // longer resolves.
            state.accounts.remove(owner.memberNo);
        }
        // Checked after any takeover; a second provider of a code the account has, even with the
        // same id, is refused.
        if (account.providers.containsKey(code)) return fail(45000, "already linked", null);
        account.providers.put(code, id);
        // The body's refresh_token is kept when sent, else a new one is issued.
        return ok(signInValue(state, account, body.optString("refresh_token", null), true), "linked " + code + " to " + describe(account));
    }

    static Reply unlink(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        JSONObject body = call.json();
        JSONObject user = body.optJSONObject("provider_user") == null ? new JSONObject() : body.getJSONObject("provider_user");
        String code = user.optString("provider_cd");
        // The provider_user must match the linked id exactly; an unknown code compares with null
        // and fails.
        if (!user.optString("provider_user_id").equals(account.providers.get(code))) return fail(40400, "not linked", null);
        // MAIN can be removed only as the last provider: with GP as MAIN and LINE linked, removing
        // GP gets 45004.
        if (code.equals(mainProvider(account)) && account.providers.size() > 1) return fail(45004, "the MAIN account stays while others are linked", null);
        account.providers.remove(code);
        // If the login provider was removed, the login falls back to the new MAIN, or GUEST when
        // none is left.
        if (account.loginProvider.equals(code)) account.loginProvider = mainProvider(account);
        return ok(signInValue(state, account, body.optString("refresh_token", null), true), "unlinked " + code + " from " + describe(account));
    }

    /**
     * Registers a member (a guest's id for join_type 0); an email address is taken once. An email
     * sign-up under a captcha demand gets 49703 (its screen opens the captcha on that code).
     */
    static Reply join(Call call, State state) throws Exception {
        JSONObject body = call.json();
        int type = body.optInt("join_type");
        Reply captcha = captchaDemanded(call, state);
        // join_type is read before the captcha check so an email sign-up (type 1) gets 49703
        // instead of the general 49700.
        if (captcha != null) return type == 1 ? fail(49703, "captcha required", null) : captcha;
        String id = body.optString("member_id");
        // join_type 1 gives SM; a type with no code becomes "T" plus the number, e.g. join_type 7
        // gives "T7".
        String code = type == 0 ? "GUEST" : TYPES.entrySet().stream().filter(e -> e.getValue() == type && !e.getKey().equals("SG")).map(Map.Entry::getKey).findFirst().orElse("T" + type);
        Account account = state.account(code, id);
        // An email can be registered once; other types that find an account re-join it after the
        // block checks.
        if (account != null && type == 1) return fail(10124, "email already registered", null);
        if (account == null) {
            account = state.newAccount();
            if (type == 0) account.guestId = id; else account.providers.put(code, id);
            // A password is stored only when the account is created here.
            if (body.has("password")) account.password = body.getString("password");
        } else {
            // The join body itself is the provider data, so a password sent with it is checked
            // against the stored one.
            Reply blocked = blocked(state, account, body);
            if (blocked != null) return blocked;
        }
        JSONArray agree = body.optJSONArray("terms_agree");
        for (int i = 0; agree != null && i < agree.length(); i++) {
            JSONArray numbers = agree.getJSONObject(i).optJSONArray("terms_nos");
            for (int j = 0; numbers != null && j < numbers.length(); j++) {
                // Agreed terms numbers collect per member in a concurrent set, so agreeing twice
                // to one number keeps it once.
                state.agreedTerms.computeIfAbsent(account.memberNo, k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(numbers.getInt(j));
            }
        }
        return ok(mauthValue(state, account), "member " + describe(account));
    }

    /** The member API's link: the provider account (account_type, member_id) joins the caller's member. */
    static Reply memberLink(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        JSONObject body = call.json();
        int type = body.optInt("account_type");
        // GUEST and SG are skipped, so account_type 0 turns into "T0" rather than a guest id.
        String code = TYPES.entrySet().stream().filter(e -> e.getValue() == type && !e.getKey().equals("SG") && !e.getKey().equals("GUEST")).map(Map.Entry::getKey).findFirst().orElse("T" + type);
        String id = body.optString("member_id");
        Account owner = state.account(code, id);
        if (owner != null && owner != account) {
            // A provider account of a member of its own joins this one (its link was asked with its token).
            if (!body.optString("access_token").isEmpty() && owner == state.account(body.getString("access_token"))) owner.providers.remove(code);
            else return fail(45000, "already linked to another member", null);
        }
        // put replaces whatever id the caller had for this code; unlike link, there is no 45000
        // for a code already held.
        account.providers.put(code, id);
        return ok(mauthValue(state, account), "linked " + code + " to " + describe(account));
    }

    static Reply withdraw(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        // Status is not checked first, so a repeated withdrawal restarts the grace period from
        // now.
        account.status = "withdrawn";
        account.withdrawRequestMs = System.currentTimeMillis();
        account.withdrawMs = account.withdrawRequestMs + state.withdrawGraceMs;
        return ok(new JSONObject(), "withdrawn " + describe(account));
    }

    static Reply cancelWithdrawal(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        // The withdrawal times stay set after the cancel; blocked reads them only while status is
        // "withdrawn".
        if (!account.status.equals("withdrawn")) return fail(40000, "not withdrawn", null);
        account.status = "active";
        return ok(new JSONObject(), "withdrawal cancelled for " + describe(account));
    }

    static Reply activate(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        // A missing member_no reads as 0 and is refused unless the account's number is 0.
        if (call.json().optLong("member_no") != account.memberNo) return fail(40300, "not this member", null);
        if (!account.status.equals("inactive")) return fail(40000, "not inactive", null);
        account.status = "active";
        return ok(new JSONObject(), "activated " + describe(account));
    }

    static Reply gameWithdraw(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        // 0 means not leaving; this game-level leave is separate from the member status and is not
        // checked by blocked.
        if (account.gameWithdrawRequestMs != 0) return fail(70819, "already leaving the game", null);
        account.gameWithdrawRequestMs = System.currentTimeMillis();
        return ok(new JSONObject(), "game user " + account.guid + " leaves the game");
    }

    static Reply gameWithdrawState(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        if (account.gameWithdrawRequestMs == 0) return ok(new JSONObject().put("withdraw_yn", "N"), "game user " + account.guid + " stays");
        long requested = account.gameWithdrawRequestMs;
        // A user leaving the game is answered as error 406710, with withdraw_dt at the request
        // time plus the grace period.
        return fail(406710, "leaving the game", new JSONObject().put("withdraw_yn", "Y")
                .put("withdraw_request_dt", String.valueOf(requested))
                .put("withdraw_dt", String.valueOf(requested + state.withdrawGraceMs)));
    }

    static Reply cancelGameWithdraw(Call call, State state) throws Exception {
        Account account = state.account(bearer(call));
        if (account.gameWithdrawRequestMs == 0) return fail(40000, "not leaving the game", null);
        account.gameWithdrawRequestMs = 0;
        return ok(new JSONObject(), "game user " + account.guid + " stays");
    }

    /** The restriction message of a ban code, in the return_code form. */
    static Reply restrict(Call call, State state) throws Exception {
        // A missing ban_cd looks up "" and so usually gets 40400.
        String message = state.restrictions.get(call.query.getOrDefault("ban_cd", ""));
        // This path answers in the return_code, return_message, return_value form instead of code,
        // message, value, with the text nested in two "message" objects.
        JSONObject body = message == null
                ? new JSONObject().put("return_code", 40400).put("return_message", "no such ban code")
                : new JSONObject().put("return_code", 0).put("return_message", "OK").put("return_value", new JSONObject().put("message", new JSONObject().put("message", message)));
        return Reply.json(200, body, "restrict " + call.query.get("ban_cd"));
    }

    static Reply tempCode(Call call, State state) throws Exception {
        String code = UUID.randomUUID().toString();
        // The code is only remembered in stoveAppTempCodes; nothing in this class reads that set.
        state.stoveAppTempCodes.add(code);
        return ok(new JSONObject().put("temp_code", code), "temp code");
    }

    /** The launcher app's auth code for a refresh token of the account it signed in. */
    static Reply authCode(Call call, State state) throws Exception {
        // remove makes each auth code good once; a second use gets 40400.
        Account account = state.stoveAppAuthCodes.remove(call.json().optString("authcode"));
        if (account == null) return fail(40400, "unknown auth code", null);
        // Each redemption issues a new refresh token for the account.
        return ok(tokens(state, account, null), "auth code of " + describe(account));
    }

    /** The token of the Authorization header (PlatformServer let only live ones through). */
    static String bearer(Call call) {
        // The header is trimmed and split at its first run of whitespace: "Bearer  abc" gives
        // "abc", while a header with no whitespace throws.
        String[] parts = call.header("Authorization").trim().split("\\s+", 2);
        if (parts.length < 2) throw new IllegalStateException("no Authorization");
        return parts[1];
    }

    /**
     * Only static routes; no instance is made.
     */
    private AuthRoutes() {
    }
}
