/*
 * Stand-in for the platform's push paths that the SDK's push module calls (see PlatformServer):
 * token registration per account, the account's recipients (registered devices), read marks and
 * the day/night push settings per account; and the host of the messages' images.
 */
package kr.ixralio.dev.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import java.util.concurrent.ConcurrentHashMap;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;
import kr.ixralio.dev.server.State.Account;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushRoutes {
    static void register() {
        PlatformServer.route("POST /push/v1.0/token", PushRoutes::registerToken);
        PlatformServer.route("GET /push/v1.0/recipients", PushRoutes::recipients);
        PlatformServer.route("POST /push/v1.0/read", PushRoutes::read);
        PlatformServer.route("GET /push/v1.0/settings", PushRoutes::settings);
        PlatformServer.route("PUT /push/v1.0/settings", PushRoutes::updateSettings);
        PlatformServer.route("GET /images/*", PushRoutes::image);
    }

    /** The bearer's account, or null when the request carries none. */
    private static Account account(Call call, State state) {
        return call.header("Authorization").isEmpty() ? null : state.account(AuthRoutes.bearer(call));
    }

    /** {push_token, lang, push_type, nickname_no?, server_id?}: kept as the account's recipient for that token. */
    static Reply registerToken(Call call, State state) throws Exception {
        Account account = account(call, state);
        if (account == null) return Reply.error(401, 40101, "push registration needs a bearer token");
        JSONObject body = call.json();
        String token = body.optString("push_token");
        if (token.isEmpty()) return Reply.error(400, 40000, "no push_token: " + body);
        state.pushRecipients.computeIfAbsent(account.memberNo, k -> new ConcurrentHashMap<>()).put(token, body);
        return AuthRoutes.ok(new JSONObject(), "member " + account.memberNo + " push " + body);
    }

    /** The account's registered devices, as registered. */
    static Reply recipients(Call call, State state) throws Exception {
        Account account = account(call, state);
        if (account == null) return Reply.error(401, 40101, "recipients need a bearer token");
        JSONArray list = new JSONArray();
        for (JSONObject r : state.pushRecipients.getOrDefault(account.memberNo, Map.of()).values()) list.put(r);
        return AuthRoutes.ok(new JSONObject().put("recipients", list), "member " + account.memberNo + " " + list.length() + " recipients");
    }

    /** {pid, push_token}: the notification pid is marked read by that device. */
    static Reply read(Call call, State state) throws Exception {
        JSONObject body = call.json();
        String pid = body.optString("pid");
        if (pid.isEmpty()) return Reply.error(400, 40000, "no pid: " + body);
        state.pushReads.put(pid, body.optString("push_token"));
        return AuthRoutes.ok(new JSONObject(), "read " + body);
    }

    /** The account's settings as far as set ({} for an account that never set them). */
    static Reply settings(Call call, State state) throws Exception {
        Account account = account(call, state);
        if (account == null) return Reply.error(401, 40101, "push settings need a bearer token");
        JSONObject settings = state.pushSettings.getOrDefault(account.memberNo, new JSONObject());
        return AuthRoutes.ok(settings, "member " + account.memberNo + " " + settings);
    }

    /** Sets the flags given (enabledDay, enabledNight) and answers the account's settings. */
    static Reply updateSettings(Call call, State state) throws Exception {
        Account account = account(call, state);
        if (account == null) return Reply.error(401, 40101, "push settings need a bearer token");
        JSONObject body = call.json();
        JSONObject settings = state.pushSettings.computeIfAbsent(account.memberNo, k -> new JSONObject());
        for (String key : new String[]{"enabledDay", "enabledNight"}) {
            if (body.has(key)) settings.put(key, body.getBoolean(key));
        }
        return AuthRoutes.ok(settings, "member " + account.memberNo + " set " + settings);
    }

    /** A message's image: a solid 64x64 PNG, its colour from the name's hash. */
    static Reply image(Call call, State state) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(call.path.hashCode() & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray(), "image " + call.path);
    }

    private PushRoutes() {
    }
}
