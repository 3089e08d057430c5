/*
 * Schedules local pushes through PushLocal and checks which of them become notifications. A push
 * cancelled before it fires is not posted, and neither is one that falls due while the app is in
 * the foreground. A push that falls due after the app goes home is shown, and tapping it brings
 * the activity back and hands its data string to the game.
 */
package kr.ixralio.ssr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.ixralio.dev.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Through the real WorkManager, initialised by the manifest's startup provider. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
    @Test
    public void onlyAPushDueInTheBackgroundIsPostedAndItsTapHandsTheDataBack() throws Exception {
        AppHost host = AppHost.launch();
        host.run("call kr.ixralio.ssr.PushLocal.addPush 6 1 Cancelled gone y");
        host.run("call kr.ixralio.ssr.PushLocal.cancelPush 6");
        host.run("call kr.ixralio.ssr.PushLocal.addPush 7 1 Early foreground x");
        host.run("wait 2000");
        host.run("call kr.ixralio.ssr.PushLocal.addPush 5 1 Hello \"Come back\" reward:42");
        host.run("home");
        host.run("wait 2500");
        String screen = host.screen();
        // The quoted title and text come from the addPush arguments, and the quotes keep the
        // two-word text as one argument.
        assertTrue(screen, screen.contains("notification 10001 \"Hello\" \"Come back\""));
        assertFalse(screen, screen.contains("Cancelled") || screen.contains("Early"));

        host.run("tap Hello");
        assertTrue(BaseActivity.isActivityForeground());
        assertEquals("reward:42", PushLocal.getPushData());
        assertFalse(host.screen().contains("notification"));
        host.shutdown();
    }
}
