/*
 * Stand-in for the captcha paths of com.fenvozo.auth and com.fenvozo.member.auth (see
 * PlatformServer; the code names no paths, these are plain ones): each captcha is a key and the
 * text its image shows (State.captchas). The GUID API hands out the key as a device token with a
 * refresh token for a reload, the member API the key with its image's URL; a reload retires the old
 * captcha; validating the shown text gives a captcha token (State.captchaTokens). The captcha page
 * of the auth screens (setting captcha_url) does the same in a WebView and hands the token to the
 * app's bridge (captchaValidated).
 */
package kr.ixralio.dev.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import kr.ixralio.dev.server.PlatformServer.Call;
import kr.ixralio.dev.server.PlatformServer.Reply;

import org.json.JSONObject;

final class CaptchaRoutes {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register() {
        PlatformServer.route("POST /sign/v1.0/captcha", (c, s) -> guid(s, null));
        PlatformServer.route("POST /sign/v1.0/captcha/reload", (c, s) -> guid(s, c.json().optString("refresh_token")));
        PlatformServer.route("POST /mauth/v4/captcha", (c, s) -> member(s, null));
        PlatformServer.route("POST /mauth/v4/captcha/reload", (c, s) -> member(s, c.json().optString("captcha_key")));
        PlatformServer.route("GET /mauth/v4/captcha/image/*", CaptchaRoutes::image);
        PlatformServer.route("POST /mauth/v4/captcha/validate", CaptchaRoutes::validate);
        PlatformServer.route("GET /captcha/web", CaptchaRoutes::page);
    }

    /** The captcha page for a site key: a member captcha's image, a field for its text; the token it earns goes to the app's bridge. */
    static Reply page(Call call, State state) throws Exception {
        String siteKey = call.query.getOrDefault("site_key", "");
        if (siteKey.isEmpty()) return Reply.error(400, 40000, "no site key");
        String html = "<!DOCTYPE html><html><body><h3>Type the text you see</h3><img id=\"image\"><input id=\"answer\"><button onclick=\"check()\">OK</button>"
                + "<script>var key; var post = function (path, body) { return fetch(path, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)}).then(function (r) { return r.json(); }); };"
                + "post('/mauth/v4/captcha', {site_key: '" + siteKey.replaceAll("[^A-Za-z0-9_-]", "") + "'}).then(function (j) { key = j.value.captcha_key; document.getElementById('image').src = j.value.captcha_url; });"
                + "function check() { post('/mauth/v4/captcha/validate', {captcha_key: key, answer: document.getElementById('answer').value}).then(function (j) {"
                + " if (j.code === 0) _StoveJSBridge.invoke('captchaValidated', j.value.captcha_token, null); else alert(j.message); }); }</script></body></html>";
        return new Reply(200, "text/html", html.getBytes(StandardCharsets.UTF_8), "captcha page for " + siteKey);
    }

    /** A new captcha: its key. */
    static String issue(State state) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        String key = UUID.randomUUID().toString();
        state.captchas.put(key, text.toString());
        return key;
    }

    /** The GUID API's captcha; a reload needs the refresh token of a live one, whose captcha it retires. */
    static Reply guid(State state, String refreshToken) throws Exception {
        if (refreshToken != null) {
            String old = state.captchaRefreshTokens.remove(refreshToken);
            if (old == null) return AuthRoutes.fail(49703, "Not a valid captcha refresh token", null);
            state.captchas.remove(old);
        }
        String key = issue(state), refresh = UUID.randomUUID().toString();
        state.captchaRefreshTokens.put(refresh, key);
        return AuthRoutes.ok(new JSONObject().put("device_token", key).put("refresh_token", refresh), "captcha " + key);
    }

    /** The member API's captcha; a reload needs a live key, which it retires. */
    static Reply member(State state, String oldKey) throws Exception {
        if (oldKey != null && state.captchas.remove(oldKey) == null) return AuthRoutes.fail(49703, "Not a valid captcha key", null);
        String key = issue(state);
        return AuthRoutes.ok(new JSONObject().put("captcha_key", key).put("captcha_url", PlatformServer.baseUrl() + "/mauth/v4/captcha/image/" + key), "captcha " + key);
    }

    /** The captcha's text as an SVG image. */
    static Reply image(Call call, State state) throws Exception {
        String text = state.captchas.get(call.path.substring(call.path.lastIndexOf('/') + 1));
        if (text == null) return Reply.error(404, 40400, "no such captcha");
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"160\" height=\"60\"><rect width=\"160\" height=\"60\" fill=\"#eeeeee\"/>"
                + "<text x=\"20\" y=\"42\" font-size=\"32\" fill=\"#222222\">" + text + "</text></svg>";
        return new Reply(200, "image/svg+xml", svg.getBytes(StandardCharsets.UTF_8), "captcha image");
    }

    /** {captcha_key, answer}: the right text uses the captcha up and gives a captcha token. */
    static Reply validate(Call call, State state) throws Exception {
        JSONObject body = call.json();
        String key = body.optString("captcha_key");
        String text = state.captchas.get(key);
        if (text == null) return AuthRoutes.fail(49701, "Invalid captcha", null);
        if (!text.equalsIgnoreCase(body.optString("answer"))) return AuthRoutes.fail(49702, "Not correct captcha", null);
        state.captchas.remove(key);
        String token = UUID.randomUUID().toString();
        state.captchaTokens.add(token);
        return AuthRoutes.ok(new JSONObject().put("captcha_token", token), "captcha solved");
    }

    private CaptchaRoutes() {
    }
}
