/*
 * Checks the push-setting ops and the review op through AppHost: fetching is refused before
 * sign-in, settings start empty, a partial update is kept, an update with no settings is refused,
 * and the review reports its failure with no Play Store present. Each test gets its own host, shut
 * down after it.
 */
package kr.ixralio.stovesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.ixralio.dev.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's push-setting ops and the in-app review (real Play In-App Review, no Play Store here). */
@RunWith(RobolectricTestRunner.class)
public class StovePushReviewOpsTest {
    private final AppHost host;

    public StovePushReviewOpsTest() throws Exception {
        host = AppHost.launch();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void pushSettingsAreKeptByThePlatformAndTheReviewReportsItsFailure() throws Exception {
        assertEquals(40101, host.answer("stove/fetchPushSetting", "{}").getInt("errorCode"));
        GameSide.signedIn(host);
        // Right after sign-in the platform holds no push settings, so the object has zero keys.
        assertEquals(0, host.answer("stove/fetchPushSetting", "{}").getJSONObject("push_settings").length());

        JSONObject updated = host.answer("stove/updatePushSetting", "{\"enabledNight\":true}");
        assertEquals(0, updated.getInt("errorCode"));
        JSONObject settings = host.answer("stove/fetchPushSetting", "{}").getJSONObject("push_settings");
        assertTrue(settings.getBoolean("enabledNight"));
        // Only enabledNight was sent, yet enabledDay comes back as a stored false; getBoolean
        // would throw on a missing key.
        assertEquals(false, settings.getBoolean("enabledDay"));
        // An empty object carries no settings and is refused with this message rather than
        // clearing the stored ones.
        assertEquals("pushSettings is null", host.answer("stove/updatePushSetting", "{}").getString("return_message"));

        assertEquals("requestReviewFlow failed", host.answer("stove/showReview", "{}").getString("return_message"));
    }
}
