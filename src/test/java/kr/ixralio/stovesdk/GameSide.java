package kr.ixralio.stovesdk;

import static org.junit.Assert.assertTrue;

import kr.ixralio.dev.AppHost;

import org.json.JSONObject;

/** What the native game does before its other ops: it initializes the SDK and plays as a guest. */
final class GameSide {
    private GameSide() {}

    /** stove/initialize, then stove/guestLogin with the terms page's agreement; returns the login's answer. */
    static JSONObject signedIn(AppHost host) throws Exception {
        assertTrue(host.answer("stove/initialize", "{}").has("check_auto_login"));
        return guestLogin(host);
    }

    /** stove/guestLogin with the terms page's agreement; returns its answer. */
    static JSONObject guestLogin(AppHost host) throws Exception {
        long id = host.op("stove/guestLogin", "{}");
        long deadline = System.currentTimeMillis() + 15_000;
        while (host.find("webView") == null && System.currentTimeMillis() < deadline) host.waitMs(50);
        // the terms page (played by js) agrees to the platform's two terms
        host.js("_StoveJSBridge invoke sendResultTermsInfo \"{\\\"terms\\\":[{\\\"service_id\\\":\\\"222\\\",\\\"contents_list\\\":["
                + "{\\\"terms_type_no\\\":1,\\\"agree_type\\\":\\\"MUST\\\",\\\"check_yn\\\":\\\"Y\\\"},"
                + "{\\\"terms_type_no\\\":2,\\\"agree_type\\\":\\\"MUST\\\",\\\"check_yn\\\":\\\"Y\\\"}]}]}\" 1");
        String line = host.await("result " + id + " stove/guestLogin ");
        return new JSONObject(line.substring(line.indexOf('{')));
    }
}
