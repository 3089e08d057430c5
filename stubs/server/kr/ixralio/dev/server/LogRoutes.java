/*
 * Stand-in for the platform's server paths that the SDK's log module calls (see PlatformServer):
 * the log collector, play time, the latency map, the NGDS probe and its geolocation report.
 */
package kr.ixralio.dev.server;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogRoutes {
    static void register() {
        PlatformServer.route("POST /multiline/std_app", LogRoutes::collect);
        PlatformServer.route("POST /gamelog/v2.0/setgamelog", LogRoutes::playTime);
        PlatformServer.route("GET /latency/map", LogRoutes::latencyMap);
        PlatformServer.route("GET /ngds/probe", LogRoutes::probe);
        PlatformServer.route("GET /ngds/v1.1/geolocation", LogRoutes::geolocation);
    }

    /** A JSON array of log objects -> {"result":200}; anything else is refused with {"result":400,...} and nothing is kept. */
    static Reply collect(Call call, State state) throws Exception {
        JSONArray logs;
        try {
            logs = new JSONArray(call.text());
            for (int i = 0; i < logs.length(); i++) logs.getJSONObject(i);
        } catch (Exception e) {
            return Reply.json(400, new JSONObject().put("result", 400).put("message", "expected a JSON array of log objects"), "refused: " + call.text());
        }
        for (int i = 0; i < logs.length(); i++) state.appLogs.add(logs.getJSONObject(i));
        return Reply.json(200, new JSONObject().put("result", 200), logs.length() + " logs: " + logs);
    }

    /** Form body play_time=<minutes>&transaction_id=..&game_id=.., for the member of the bearer token (checked by the server). */
    static Reply playTime(Call call, State state) throws Exception {
        String[] auth = call.header("Authorization").trim().split("\\s+", 2);
        if (auth.length < 2) return Reply.error(401, 40101, "play time needs a bearer token");
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : call.text().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int minutes;
        try {
            minutes = Integer.parseInt(form.getOrDefault("play_time", ""));
        } catch (NumberFormatException e) {
            return Reply.error(400, 40000, "play_time is not a number: " + form);
        }
        if (minutes < 1 || form.getOrDefault("transaction_id", "").isEmpty()) return Reply.error(400, 40000, "bad play time report: " + form);
        String member = state.tokens.get(auth[1]).memberNo;
        int total = state.playMinutes.merge(member, minutes, Integer::sum);
        return Reply.json(200, new JSONObject().put("result", 200).put("member_no", member).put("total_play_time", total),
                "member " + member + " " + form + ", total " + total);
    }

    /** {"platform","region"} of the host the client reached: a loopback address is the local region. */
    static Reply latencyMap(Call call, State state) throws Exception {
        Thread.sleep(state.linkDelayMs);
        String host = call.header("Host").replaceAll(":\\d+$", "");
        String region = host.startsWith("127.") || host.equals("localhost") ? "local" : "unknown";
        JSONObject body = new JSONObject().put("platform", "stand-in@" + host).put("region", region);
        return Reply.json(200, body, body.toString());
    }

    /** A probe answers what it was asked: its path and query. */
    static Reply probe(Call call, State state) throws Exception {
        Thread.sleep(state.linkDelayMs);
        JSONObject body = new JSONObject().put("path", call.path).put("query", new JSONObject(call.query));
        return Reply.json(200, body, body.toString());
    }

    /** A probe's measured durations, as query parameters; kept and counted. */
    static Reply geolocation(Call call, State state) throws Exception {
        for (String key : new String[]{"endpoint", "dns_resolve", "established", "ttfb", "idx"}) {
            if (!call.query.containsKey(key)) return Reply.error(400, 40000, "missing " + key);
        }
        state.latencyReports.add(new LinkedHashMap<>(call.query));
        return Reply.json(200, new JSONObject().put("result", 200).put("received", state.latencyReports.size()), call.query.toString());
    }

    private LogRoutes() {
    }
}
