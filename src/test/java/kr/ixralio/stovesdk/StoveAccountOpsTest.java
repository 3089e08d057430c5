package kr.ixralio.stovesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvozo.auth.Auth;
import com.fenvozo.base.localization.Localization;

import java.util.HashSet;
import java.util.List;

import kr.ixralio.dev.AppHost;
import kr.ixralio.dev.server.PlatformServer;
import kr.ixralio.dev.server.State;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's start and account ops (stove/initialize .. stove/logout) through ExternalInterface. */
@RunWith(RobolectricTestRunner.class)
public class StoveAccountOpsTest {
    private final AppHost host;

    public StoveAccountOpsTest() throws Exception {
        host = AppHost.launch();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void aGuestSignsUpGetsItsTokenAndIntegrityDataAndIsRestoredAfterLogout() throws Exception {
        JSONObject login = GameSide.signedIn(host);
        assertEquals(login.toString(), 0, login.getInt("errorCode"));
        assertEquals("SSR", login.getString("game_id"));
        String token = login.getJSONObject("accessToken").getString("token");
        assertEquals(token, host.answer("stove/getStoveGameAccessToken", "{}").getString("token"));
        assertEquals("SSR", host.answer("stove/getStoveConstant", "service_id").getString("value"));
        host.answer("stove/setLanguage", "ko");
        host.waitMs(200);
        assertEquals("ko", Localization.getLanguageString(host.app));

        // three seconds after login the integrity data reaches the game: package, version, member, native check
        String memberNumber = String.valueOf(login.getJSONObject("accessToken").getJSONObject("user").getLong("memberNumber"));
        // an earlier test's login may still post its own (its thread outlives the test): this login's names this member
        JSONArray gcs;
        do {
            String gcsEvent = host.await("event stove/gcs ");
            gcs = new JSONObject(gcsEvent.substring(gcsEvent.indexOf('{'))).getJSONArray("gcs");
        } while (!memberNumber.equals(gcs.optString(2)));
        assertEquals("kr.ixralio.ssrdev", gcs.getString(0));

        assertFalse(host.answer("stove/setGameProfile", "not json").getBoolean("result"));
        assertTrue(host.answer("stove/setGameProfile", "{\"character_no\":7,\"world_id\":\"w1\"}").getBoolean("result"));
        assertEquals(7L, (long) Auth.getAccessToken().getUser().getGameProfile().getCharacterNumber());
        // reset answers under setGameProfile's name
        assertTrue(host.answer("stove/resetGameProfile", "{}").getBoolean("result"));

        // a guest's logout keeps its token for the next start; checkGuestLogin restores it and it refreshes
        assertTrue(host.answer("stove/logout", "{}").getBoolean("result"));
        assertNull(Auth.getAccessToken());
        assertTrue(host.answer("stove/checkGuestLogin", "{}").getBoolean("restored_guest_token"));
        assertEquals(0, host.answer("stove/refreshToken", "{}").getInt("errorCode"));

        // unregistering clears it: nothing to restore, no token to refresh
        host.answer("stove/logout", "{\"is_unregister\":true}");
        assertFalse(host.answer("stove/checkGuestLogin", "{}").getBoolean("restored_guest_token"));
        assertEquals(-1, host.answer("stove/refreshToken", "{}").getInt("return_code"));
    }

    @Test
    public void aSanctionedGuestThatSignsUpAgainGetsTheSanctionNotice() throws Exception {
        long member = GameSide.signedIn(host).getJSONObject("accessToken").getJSONObject("user").getLong("memberNumber");
        State.Account account = PlatformServer.state().accounts.get(member);
        account.banStartMs = System.currentTimeMillis();
        account.banEndMs = account.banStartMs + 7 * 86_400_000L;
        account.banCd = "B01";
        host.answer("stove/logout", "{}");

        assertEquals(43104, GameSide.guestLogin(host).getInt("errorCode"));
        host.waitMs(1000);
        assertNotNull(host.find("duration"));
        assertNull(Auth.getAccessToken());
    }

    @Test
    public void aRestoredSessionLogsInWithARefreshedTokenThatTheNextCallTakes() throws Exception {
        GameSide.signedIn(host);
        // as after a restart: initialize restores the stored member, whose token is blank until refreshed
        assertTrue(host.answer("stove/initialize", "{}").getBoolean("check_auto_login"));
        JSONObject login = host.answer("stove/login", "{}");
        assertEquals(login.toString(), 0, login.getInt("errorCode"));
        assertFalse(login.getJSONObject("accessToken").getString("token").isEmpty());
        assertEquals(0, host.answer("stove/fetchPushSetting", "{}").getInt("errorCode"));
    }

    @Test
    public void anEmailVerifiedAtLoginReachesTheGameAndTheAccountScreen() throws Exception {
        String email = "verify-" + System.nanoTime() + "@example.com";
        State.Account account = PlatformServer.state().newAccount();
        account.providers.put("SM", email);
        account.password = "secret123";
        PlatformServer.state().agreedTerms.put(account.memberNo, new HashSet<>(List.of(1, 2, 11, 12)));
        host.answer("stove/initialize", "{}");
        host.answer("stove/logout", "{\"is_unregister\":true}"); // no session from an earlier test
        long id = host.op("stove/login", "{}");
        host.tap(shown("Sign in with email"));
        host.type(shown("emailEditText"), email);
        host.type("passwordEditText", "secret123");
        host.tap("loginButton");
        // the login asks to verify the email: the link is mailed and followed, then confirmed
        host.tap(shown("Send verification email"));
        shown("I verified my email");
        host.call("kr.ixralio.dev.server.EmailRoutes.followLinks " + email);
        host.tap("I verified my email");
        host.tap(shown("OK"));
        String line = host.await("result " + id + " stove/login ");
        JSONObject user = new JSONObject(line.substring(line.indexOf('{'))).getJSONObject("accessToken").getJSONObject("user");
        assertTrue(user.toString(), user.getJSONArray("providerUsers").getJSONObject(0).getBoolean("verifiedEmail"));
        host.op("stove/manageAccount", "{}");
        shown("memberNumber");
        assertNull(host.find("verify"));
    }

    /** Runs the app until target shows (15 s at most), as a person waits for the screen; returns target. */
    private String shown(String target) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (host.find(target) == null && System.currentTimeMillis() < deadline) host.waitMs(50);
        return target;
    }
}
