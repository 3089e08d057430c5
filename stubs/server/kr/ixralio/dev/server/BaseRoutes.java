/*
 * Stand-in for the platform's server paths that the SDK's base calls (see PlatformServer): the
 * crash-log policy and upload, and the modules' string resources.
 */
package kr.ixralio.dev.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;

import org.json.JSONObject;

final class BaseRoutes {
    static void register() {
        PlatformServer.route("POST /crash-log/v2.0/log/target", BaseRoutes::crashLogTarget);
        PlatformServer.route("POST /crash-log/v2.0/log", BaseRoutes::crashLogUpload);
        PlatformServer.route("GET /resource/v1.0/*", BaseRoutes::resources);
    }

    /** {"favorTargetPolicy":bool} -> {"value":{"target":bool}}: the device is wanted if it asks to be, or its hash falls in the share. */
    static Reply crashLogTarget(Call call, State state) throws Exception {
        boolean favor = call.json().optBoolean("favorTargetPolicy", false);
        CRC32 crc = new CRC32();
        crc.update(call.header("caller-detail").getBytes(StandardCharsets.UTF_8));
        boolean target = favor || crc.getValue() % 100 < state.crashLogTargetPercent;
        JSONObject body = new JSONObject().put("value", new JSONObject().put("target", target));
        return Reply.json(200, body, "target " + target);
    }

    /** NDJSON, one entry a line; all lines must be JSON objects or none is taken. */
    static Reply crashLogUpload(Call call, State state) throws Exception {
        if (!call.header("Content-Type").startsWith("application/x-ndjson")) {
            return Reply.error(400, 40000, "expected application/x-ndjson");
        }
        java.util.List<JSONObject> entries = new java.util.ArrayList<>();
        String[] lines = call.text().split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            try {
                entries.add(new JSONObject(lines[i]));
            } catch (Exception e) {
                return Reply.error(400, 40001, "line " + (i + 1) + " is not a JSON object");
            }
        }
        state.crashLogs.addAll(entries);
        StringBuilder names = new StringBuilder();
        for (JSONObject e : entries) names.append(names.length() == 0 ? "" : ", ").append(e.optString("level")).append(' ').append(e.optString("message"));
        JSONObject body = new JSONObject().put("received", entries.size()).put("total", state.crashLogs.size());
        return Reply.json(200, body, entries.size() + " entries: " + names);
    }

    /** /resource/v1.0/<module>/<version>/<language> -> the module's strings as an Android strings XML. */
    static Reply resources(Call call, State state) {
        String[] p = call.path.split("/");
        if (p.length != 6) return Reply.error(400, 40000, "expected /resource/v1.0/<module>/<version>/<language>");
        Map<String, String> strings = state.resources.get(p[3] + "/" + p[5]);
        if (strings == null) return Reply.error(404, 40400, "no resources for " + p[3] + " in " + p[5]);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : strings.entrySet()) {
            xml.append("    <string name=\"").append(escape(e.getKey())).append("\">").append(escape(e.getValue())).append("</string>\n");
        }
        xml.append("</resources>\n");
        return new Reply(200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8), strings.size() + " strings");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private BaseRoutes() {
    }
}
