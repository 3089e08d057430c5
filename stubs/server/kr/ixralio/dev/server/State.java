/*
 * Stand-in for the platform servers' data (see PlatformServer): the small state its answers are
 * computed from.
 */
package kr.ixralio.dev.server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class State {
    /** An access token the server handed out. */
    public static final class Token {
        public final String memberNo;
        public final long expiresAtMs;
        public volatile boolean suspended;
        /** The refresh token handed out with it, or null. */
        public volatile String refreshToken;

        public Token(String memberNo, long expiresAtMs) {
            this.memberNo = memberNo;
            this.expiresAtMs = expiresAtMs;
        }
    }

    public final Map<String, Token> tokens = new ConcurrentHashMap<>();

    /**
     * A platform account: its member number (the member API's user), its game user id (the GUID
     * API's user), its guest id (a guest's device) and the provider accounts linked to it
     * (provider code -> the provider's user id; the first linked is the MAIN one).
     */
    public static final class Account {
        public final long memberNo;
        public final long guid;
        public volatile String guestId;
        public final Map<String, String> providers = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
        public volatile String password;
        public volatile String country = "KR";
        /** "active", "inactive" (dormant: signs in to 44000) or "withdrawn" (44001 until withdrawMs, then 44002). */
        public volatile String status = "active";
        public volatile long withdrawRequestMs;
        public volatile long withdrawMs;
        /** When the game user asked to leave the game (0: never); it stays signed in until it cancels. */
        public volatile long gameWithdrawRequestMs;
        /** A sanction's ban code (signs in to 43104), or null; its period. */
        public volatile String banCd;
        public volatile long banStartMs;
        public volatile long banEndMs;
        /** Whether the account has a game user (made or signed in through the GUID API), not only a member. */
        public volatile boolean gameUser;
        /** Whether its email (provider SM) is verified through a mailed link. */
        public volatile boolean emailVerified;
        /** The provider code of the last sign-in ("GUEST" for a guest). */
        public volatile String loginProvider = "GUEST";

        public Account(long memberNo, long guid) {
            this.memberNo = memberNo;
            this.guid = guid;
        }
    }

    public final Map<Long, Account> accounts = new ConcurrentHashMap<>();
    public final AtomicLong lastMemberNo = new AtomicLong(1_000_000);
    /** Refresh tokens the server handed out; they stay good until the account is withdrawn. */
    public final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    /** Access tokens' lifetime. */
    public volatile long tokenExpiresSec = 3600;
    /** Withdrawals' grace: until then a withdrawn account may cancel. */
    public volatile long withdrawGraceMs = 7L * 24 * 3600 * 1000;
    /** The platform config of the game (client and service ids, heartbeat, game config, ...). */
    public volatile JSONObject config = new JSONObject();
    /** The maintenance notice while the game is under maintenance, else null; white-listed devices pass it. */
    public volatile JSONObject maintenance;
    public final Set<String> whiteDevices = ConcurrentHashMap.newKeySet();
    /** Game versions below minVersion must update, below latestVersion may. */
    public volatile String minVersion = "0";
    public volatile String latestVersion = "0";
    /** Where an update is got (the store's page of the game). */
    public volatile String storeUrl = "";
    /** Restriction messages by ban code. */
    public final Map<String, String> restrictions = new ConcurrentHashMap<>();
    /** The launcher app's temp codes, and its auth codes (each stands for the account the app signed in). */
    public final Set<String> stoveAppTempCodes = ConcurrentHashMap.newKeySet();
    public final Map<String, Account> stoveAppAuthCodes = new ConcurrentHashMap<>();
    /** Terms contents by service id; the term numbers each member agreed to. */
    /** Google authorization codes already exchanged; Play Games recall tokens and each session's tokens. */
    public final Set<String> usedGoogleCodes = ConcurrentHashMap.newKeySet();
    public final Map<String, Account> recallTokens = new ConcurrentHashMap<>();
    public final Map<String, List<String>> gpgSessions = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> terms = new ConcurrentHashMap<>();
    public final Map<Long, Set<Integer>> agreedTerms = new ConcurrentHashMap<>();
    /** Live captchas (key -> the text its image shows), the GUID API's refresh tokens (-> key), and tokens of solved ones. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    public final Map<String, String> captchaRefreshTokens = new ConcurrentHashMap<>();
    public final Set<String> captchaTokens = ConcurrentHashMap.newKeySet();
    /** Whether sign-ins and registrations must carry a solved captcha's token (else 49700); each token serves once. */
    public volatile boolean captchaDemand;

    public Account account(String accessToken) {
        Token token = tokens.get(accessToken);
        return token == null ? null : accounts.get(Long.parseLong(token.memberNo));
    }

    /** The account that a provider's user (a guest's id for GUEST, a member number for SG) belongs to, or null. */
    public Account account(String providerCode, String providerUserId) {
        for (Account a : accounts.values()) {
            boolean match = switch (providerCode) {
                case "GUEST" -> providerUserId.equals(a.guestId);
                case "SG" -> providerUserId.equals(String.valueOf(a.memberNo));
                default -> providerUserId.equals(a.providers.get(providerCode));
            };
            if (match) return a;
        }
        return null;
    }

    public Account newAccount() {
        long memberNo = lastMemberNo.incrementAndGet();
        Account account = new Account(memberNo, 9_000_000_000L + memberNo);
        accounts.put(memberNo, account);
        return account;
    }

    /** An email verification session: its account, the address mailed and what it is for (EMAIL or USER_ID_UPDATE). */
    public static final class EmailSession {
        public final Account account;
        public final String email;
        public final String useType;
        public final long createdMs = System.currentTimeMillis();
        public volatile boolean done;

        public EmailSession(Account account, String email, String useType) {
            this.account = account;
            this.email = email;
            this.useType = useType;
        }
    }

    /** Verification sessions by id, and when the person follows the mailed link by themselves (ms after sending; negative: only a call does). */
    public final Map<String, EmailSession> emailSessions = new ConcurrentHashMap<>();
    public volatile long emailLinkFollowedAfterMs = -1;

    /** Share of devices (0 to 100, by a hash of their caller-detail) whose crash logs are wanted. */
    public volatile int crashLogTargetPercent = 100;
    /** Crash-log entries received, in order. */
    public final List<JSONObject> crashLogs = new CopyOnWriteArrayList<>();

    /** String resources, "<module>/<language>" -> name -> text. */
    public final Map<String, Map<String, String>> resources = new ConcurrentHashMap<>();

    /** Platform and game logs received at /multiline/std_app, in order. */
    public final List<JSONObject> appLogs = new CopyOnWriteArrayList<>();
    /** Play time reported at /gamelog/v2.0/setgamelog: member number -> minutes in total. */
    public final Map<String, Integer> playMinutes = new ConcurrentHashMap<>();
    /** Latency reports received at /ngds/v1.1/geolocation: their query parameters, in order. */
    public final List<Map<String, String>> latencyReports = new CopyOnWriteArrayList<>();
    /** What the latency map and the probes wait before answering: the distance a loopback link lacks. */
    public volatile int linkDelayMs = 20;

    /** The popups (opening, manual by location, news) and coupon codes of stubs/server/view.json. */
    public volatile JSONObject popups = new JSONObject();
    /** Coupon code -> the "memberNo:characterNo" that used it. */
    public final Map<String, Set<String>> couponUses = new ConcurrentHashMap<>();
    /** Push tokens registered per account: member number -> push token -> its registration body. */
    public final Map<Long, Map<String, JSONObject>> pushRecipients = new ConcurrentHashMap<>();
    /** Notifications marked read: pid -> the push token of the device that read it. */
    public final Map<String, String> pushReads = new ConcurrentHashMap<>();
    /** Push settings per account: member number -> {enabledDay?, enabledNight?}. */
    public final Map<Long, JSONObject> pushSettings = new ConcurrentHashMap<>();

    /**
     * Any request that carries an Authorization header must carry a live token: a malformed header
     * answers 401 40101, an unknown token 401 40104, an expired one 401 40103 and a suspended
     * member's 403 40303. Null lets the request through.
     */
    PlatformServer.Reply checkAuthorization(String header) {
        if (header.isEmpty()) return null;
        // the SDK sends a bare "bearer " before sign-in: a caller without a token
        if (header.trim().equalsIgnoreCase("bearer")) return null;
        String[] parts = header.trim().split("\\s+", 2);
        if (parts.length < 2 || !parts[0].equalsIgnoreCase("bearer")) return PlatformServer.Reply.error(401, 40101, "malformed Authorization");
        Token token = tokens.get(parts[1]);
        if (token == null) return PlatformServer.Reply.error(401, 40104, "unknown access token");
        if (token.expiresAtMs <= System.currentTimeMillis()) return PlatformServer.Reply.error(401, 40103, "access token expired");
        if (token.suspended) return PlatformServer.Reply.error(403, 40303, "member " + token.memberNo + " is suspended");
        return null;
    }

    /** Billing products by "service id/market code" (stubs/server/iap.json). */
    public final Map<String, org.json.JSONArray> iapItems = new ConcurrentHashMap<>();
    /** Billing orders by transaction id: tid, service_order_id, product ids, guid, member_no, state ("init", "verified", "voided"). */
    public final Map<String, JSONObject> iapOrders = new ConcurrentHashMap<>();
    public final AtomicLong lastIapTid = new AtomicLong(5_000_000);

    /** The market refunded a verified order: it shows in the member's voided list. */
    public void voidIapOrder(String tid) throws org.json.JSONException {
        iapOrders.get(tid).put("state", "voided");
    }
}
