/*
 * Stand-in for the platform servers' data (see PlatformServer): the small state its answers are
 * computed from. Each issue that adds paths adds the fields they need.
 */
package kr.ixralio.dev.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class State {
    /** An access token the server handed out. */
    public static final class Token {
        public final String memberNo;
        public final long expiresAtMs;
        public volatile boolean suspended;

        public Token(String memberNo, long expiresAtMs) {
            this.memberNo = memberNo;
            this.expiresAtMs = expiresAtMs;
        }
    }

    public final Map<String, Token> tokens = new ConcurrentHashMap<>();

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

    /**
     * Any request that carries an Authorization header must carry a live token: a malformed header
     * answers 401 40101, an unknown token 401 40104, an expired one 401 40103 and a suspended
     * member's 403 40303. Null lets the request through.
     */
    PlatformServer.Reply checkAuthorization(String header) {
        if (header.isEmpty()) return null;
        String[] parts = header.trim().split("\\s+", 2);
        if (parts.length < 2 || !parts[0].equalsIgnoreCase("bearer")) return PlatformServer.Reply.error(401, 40101, "malformed Authorization");
        Token token = tokens.get(parts[1]);
        if (token == null) return PlatformServer.Reply.error(401, 40104, "unknown access token");
        if (token.expiresAtMs <= System.currentTimeMillis()) return PlatformServer.Reply.error(401, 40103, "access token expired");
        if (token.suspended) return PlatformServer.Reply.error(403, 40303, "member " + token.memberNo + " is suspended");
        return null;
    }
}
