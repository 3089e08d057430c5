/*
 * Checks that launching the app from its manifest gives a SuperApplication and a resumed
 * SuperActivity, which BaseActivity records as the main activity and as being in the foreground.
 */
package kr.ixralio.ssr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import kr.ixralio.dev.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromItsManifest() throws Exception {
        AppHost host = AppHost.launch();
        assertTrue(host.app instanceof SuperApplication);
        // The cast throws ClassCastException unless the top activity is a SuperActivity, so the
        // launcher's class is checked too.
        BaseActivity activity = (SuperActivity) host.top();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(activity, BaseActivity.getMainActivity());
        assertTrue(BaseActivity.isActivityForeground());
        host.shutdown();
    }
}
