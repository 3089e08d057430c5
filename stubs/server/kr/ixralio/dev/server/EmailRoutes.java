/*
 * Stand-in for the platform's paths that the auth UI's email screens call (com.fenvozo.auth.ui.email,
 * see PlatformServer): password change, check, reset (a mailed temporary password) and sign-out of
 * all sessions, the member's certified email, and email verification sessions. Email accounts
 * (provider SM, with a password) are made by AuthRoutes' member registration. No mail leaves the
 * machine: what would be mailed is the server's log line, and the mailed link is the path
 * GET /auth-secure/v1.0/email/link?session=..., which completes the session (as do followLinks, a
 * call for runs from the start, and the setting email_link_followed_after_ms of
 * stubs/server/auth.json: the person following it by themselves after that long).
 */
package kr.ixralio.dev.server;

import java.util.UUID;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;
import kr.ixralio.dev.server.State.Account;
import kr.ixralio.dev.server.State.EmailSession;

import org.json.JSONObject;

final class EmailRoutes {
    static void register() {
        PlatformServer.route("PUT /mmember/v2.0/password", EmailRoutes::changePassword);
        PlatformServer.route("PUT /mmember/v2/password", EmailRoutes::resetPassword);
        PlatformServer.route("POST /mmember/v2/check_password", EmailRoutes::checkPassword);
        PlatformServer.route("POST /mmember/v3/password/reset", EmailRoutes::findPassword);
        PlatformServer.route("POST /sign/v1.0/user/signout", EmailRoutes::signOutAll);
        PlatformServer.route("GET /mauth/v3/certified_email/member_no/*", EmailRoutes::certifiedEmail);
        PlatformServer.route("POST /auth-secure/v1.0/email/session", EmailRoutes::session);
        PlatformServer.route("GET /auth-secure/v1.0/email/session/status", EmailRoutes::sessionStatus);
        PlatformServer.route("GET /auth-secure/v1.0/email/link", EmailRoutes::followLink);
    }

    /** The signed-in caller's email account, or null. */
    static Account emailAccount(Call call, State state) {
        Account account = state.account(AuthRoutes.bearer(call));
        return account != null && account.password != null ? account : null;
    }

    static Reply changePassword(Call call, State state) throws Exception {
        Account account = emailAccount(call, state);
        JSONObject body = call.json();
        if (account == null) return AuthRoutes.fail(10102, "not an email account", null);
        if (!account.password.equals(body.optString("current_password"))) return AuthRoutes.fail(10101, "wrong password", null);
        String password = body.optString("password");
        if (password.equals(account.password)) return AuthRoutes.fail(10200, "password currently used", null);
        account.password = password;
        return AuthRoutes.ok(new JSONObject(), "password changed for " + AuthRoutes.describe(account));
    }

    static Reply resetPassword(Call call, State state) throws Exception {
        Account account = emailAccount(call, state);
        if (account == null) return AuthRoutes.fail(10102, "not an email account", null);
        account.password = call.json().optString("password");
        return AuthRoutes.ok(new JSONObject(), "password reset for " + AuthRoutes.describe(account));
    }

    static Reply checkPassword(Call call, State state) throws Exception {
        Account account = emailAccount(call, state);
        if (account == null) return AuthRoutes.fail(10102, "not an email account", null);
        if (!account.password.equals(call.json().optString("password"))) return AuthRoutes.fail(10101, "wrong password", null);
        return AuthRoutes.ok(new JSONObject(), "password checked for " + AuthRoutes.describe(account));
    }

    /** Finds the password of the signed-in caller's account, else of the email in the body: a temporary one is mailed. */
    static Reply findPassword(Call call, State state) throws Exception {
        Account account = call.header("Authorization").trim().split("\\s+").length > 1
                ? emailAccount(call, state) : state.account("SM", call.json().optString("email"));
        if (account == null || account.password == null) return AuthRoutes.fail(10102, "unregistered email", null);
        account.password = UUID.randomUUID().toString().substring(0, 8);
        return AuthRoutes.ok(new JSONObject(), "mailed to " + account.providers.get("SM") + ": temporary password " + account.password);
    }

    /** Signs out every other session of the caller: its other access and refresh tokens stop working. */
    static Reply signOutAll(Call call, State state) throws Exception {
        String own = AuthRoutes.bearer(call);
        Account account = state.account(own);
        String memberNo = String.valueOf(account.memberNo);
        int before = state.tokens.size() + state.refreshTokens.size();
        state.tokens.entrySet().removeIf(e -> e.getValue().memberNo.equals(memberNo) && !e.getKey().equals(own));
        String ownRefresh = state.tokens.get(own).refreshToken;
        state.refreshTokens.entrySet().removeIf(e -> e.getValue() == account && !e.getKey().equals(ownRefresh));
        int removed = before - state.tokens.size() - state.refreshTokens.size();
        return AuthRoutes.ok(new JSONObject(), "signed out " + removed + " tokens of " + AuthRoutes.describe(account));
    }

    static Reply certifiedEmail(Call call, State state) throws Exception {
        Account account = state.accounts.get(Long.parseLong(call.path.substring(call.path.lastIndexOf('/') + 1)));
        if (account == null || account.password == null) return AuthRoutes.fail(10102, "not an email account", null);
        return AuthRoutes.ok(new JSONObject().put("email", account.providers.get("SM")).put("email_verify_yn", account.emailVerified ? "Y" : "N"),
                "certified email of " + AuthRoutes.describe(account));
    }

    /** Mails a verification link: for the account's own email (EMAIL) or for a new one (USER_ID_UPDATE). */
    static Reply session(Call call, State state) throws Exception {
        Account account = emailAccount(call, state);
        if (account == null) return AuthRoutes.fail(10102, "not an email account", null);
        JSONObject body = call.json();
        String useType = body.optString("use_type");
        String email = useType.equals("USER_ID_UPDATE") ? body.optString("email") : account.providers.get("SM");
        if (useType.equals("EMAIL") && account.emailVerified) return AuthRoutes.fail(46007, "email already verified", null);
        Account owner = state.account("SM", email);
        if (useType.equals("USER_ID_UPDATE") && owner != null) return AuthRoutes.fail(43200, "email already used", null);
        String id = UUID.randomUUID().toString();
        state.emailSessions.put(id, new EmailSession(account, email, useType));
        return AuthRoutes.ok(new JSONObject().put("session", id), "mailed to " + email + ": verification link /auth-secure/v1.0/email/link?session=" + id);
    }

    static Reply sessionStatus(Call call, State state) throws Exception {
        EmailSession session = state.emailSessions.get(call.query.getOrDefault("session", ""));
        if (session == null) return AuthRoutes.fail(46003, "verification session expired", null);
        long followAfter = state.emailLinkFollowedAfterMs;
        if (!session.done && followAfter >= 0 && System.currentTimeMillis() - session.createdMs >= followAfter) complete(session);
        return AuthRoutes.ok(new JSONObject().put("status", session.done ? "success" : "pending"), "session of " + session.email + (session.done ? " verified" : " pending"));
    }

    /** The mailed link, followed: the session is complete. */
    static Reply followLink(Call call, State state) throws Exception {
        EmailSession session = state.emailSessions.get(call.query.getOrDefault("session", ""));
        if (session == null) return AuthRoutes.fail(46003, "verification session expired", null);
        complete(session);
        return Reply.json(200, new JSONObject().put("verified", session.email), "link followed: " + session.email + " verified");
    }

    /** For a run from the start: the person follows the links mailed to this address. Returns how many. */
    public static String followLinks(String email) {
        int followed = 0;
        for (EmailSession session : PlatformServer.state().emailSessions.values()) {
            if (session.email.equals(email) && !session.done) {
                complete(session);
                followed++;
            }
        }
        return followed + " links to " + email + " followed";
    }

    /** The account's email is verified; for USER_ID_UPDATE the verified address becomes its email. */
    static synchronized void complete(EmailSession session) {
        if (session.done) return;
        if (session.useType.equals("USER_ID_UPDATE")) session.account.providers.put("SM", session.email);
        session.account.emailVerified = true;
        session.done = true;
    }

    private EmailRoutes() {
    }
}
