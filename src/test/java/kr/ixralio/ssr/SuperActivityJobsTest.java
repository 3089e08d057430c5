package kr.ixralio.ssr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import kr.ixralio.dev.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** SuperActivity's own jobs as the native game calls them: Play Games, Firebase/Crashlytics, Singular. */
@RunWith(RobolectricTestRunner.class)
public class SuperActivityJobsTest {
    private final AppHost host;

    public SuperActivityJobsTest() throws Exception {
        host = AppHost.launch();
    }

    @After
    public void shutdown() {
        host.shutdown();
    }

    @Test
    public void playGamesAnalyticsAndAttributionAnswerTheGame() throws Exception {
        host.waitMs(500);
        assertTrue(SuperActivity.gpgsIsAuthenticated());
        SuperActivity.gpgsUnlockAchievement("ach_first_clear");
        // the unlocked list is the snapshot of the last sign-in: the game signs in again to see it
        SuperActivity.gpgsAuthenticate();
        host.waitMs(500);
        String unlocked = SuperActivity.gpgsGetUnlockedAchievements();
        assertTrue(unlocked, unlocked.contains("ach_first_clear"));
        assertTrue(SuperActivity.gpgsRecordGameStatsEvent("{\"eventName\":\"stage_clear\",\"properties\":{\"stage\":\"3\"}}"));
        assertFalse(SuperActivity.gpgsRecordGameStatsEvent("{\"properties\":{\"stage\":3}}"));

        // both Firebase holders are started with the activity; their calls reach Analytics and Crashlytics
        assertTrue(SuperFirebaseAnalytics.bInitialized && SuperFabric.fabric_enable);
        ShadowLog.setLoggable("FA", android.util.Log.VERBOSE); // Analytics' local measurement service logs each event it takes
        SuperFirebaseAnalytics.logLogin("1000004", "hero", "kr");
        SuperFabric.AnswersPurchase("USD", 1.99f, "SSR_GEM_100", "inapp");
        BooleanSupplier measured = () -> ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.startsWith("Logging event: origin=app,name=purchase"));
        for (int i = 0; i < 100 && !measured.getAsBoolean(); i++) host.waitMs(100);
        assertTrue(measured.getAsBoolean());

        // a three-pair event keeps the user; a later one-word event sends it again
        SuperSingular.CustomEvent("tutorial_done", "userID", "42", "region", "kr", "country", "KR");
        SuperSingular.CustomEvent("level_up");
        assertTrue(ShadowLog.getLogsForTag("singular").stream().anyMatch(l -> l.msg.contains("level_up, user_number: 42, region: kr")));
    }
}
