/*
 * Plays the engine's part by setting patch.* values through Cocos2dxActivity.setenv, then reads
 * host.screen() for notification lines with id 10001 and the tag patch_progress or patch_complete.
 * It checks that progress shows in the foreground and that the ask, completion and error alerts
 * reach the app once it is sent home. Each test launches and shuts down its own host.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.ixralio.dev.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine (setenv) drives BaseActivity's controller and the app's DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class PatchDownloadTest {
    @Test
    public void foregroundServiceShowsProgressThenAskAndCompletionAlertsReachTheBackgroundedApp() throws Exception {
        AppHost host = AppHost.launch();
        // The status is cleared first and the totals are set before it turns to downloading, so
        // the first progress line can already read 400 of 1000, which is 40.0%.
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status \"\"");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.engine.kind ssra");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.download_total 1000");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.download_complete 400");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status downloading");
        assertTrue(host.screen(), host.screen().contains("notification 10001.patch_progress \"null\" \"Downloading game data… 40.0%\""));
        host.run("home");
        // The wait of 1300 ms gives the backgrounded app time to update the notification. 995 of
        // 1000 is 99.5%, and the expected text reads 99.0%.
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.download_complete 995");
        host.run("wait 1300");
        assertTrue(host.screen(), host.screen().contains("Downloading game data… 99.0%"));

        // The progress notification goes away and a patch_complete notification under the same id
        // 10001 takes its place.
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status ask_download");
        String screen = host.screen();
        assertFalse(screen, screen.contains("patch_progress"));
        assertTrue(screen, screen.contains("notification 10001.patch_complete \"SSR\" \"Game data is ready to download. Open the game to approve.\""));

        // Tapping the alert brings the game forward and leaves no notification on screen; the
        // download then resumes before the app goes home again.
        host.run("tap Game data is ready to download. Open the game to approve.");
        assertFalse(host.screen(), host.screen().contains("notification"));
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status downloading");
        host.run("home");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status complete");
        host.run("wait 1300");
        screen = host.screen();
        assertFalse(screen, screen.contains("patch_progress"));
        assertTrue(screen, screen.contains("notification 10001.patch_complete \"SSR\" \"Game data download complete.\""));
        host.shutdown();
    }

    @Test
    public void anErrorMetInTheForegroundIsAlertedWhenTheAppGoesToTheBackground() throws Exception {
        AppHost host = AppHost.launch();
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status \"\"");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.engine.kind ssra");
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status downloading");
        // The network error arrives while the app is in front, so no notification appears until
        // home is pressed.
        host.run("call org.cocos2dx.lib.Cocos2dxActivity.setenv patch.status error.network");
        assertFalse(host.screen(), host.screen().contains("notification"));
        host.run("home");
        assertTrue(host.screen(), host.screen().contains("notification 10001.patch_complete \"SSR\" \"The game data download stopped. Open the game to retry.\""));
        host.shutdown();
    }
}
