/*
 * Launches the app and checks the values published for the native side through getenv, a string
 * resource lookup and the orientation lock. It then withdraws privacy consent: the device model
 * reads empty at once, and after a relaunch the device id is published empty while mcc stays "0".
 */
package kr.ixralio.ssr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import kr.ixralio.dev.AppHost;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxAdvertisingId;
import org.cocos2dx.lib.Cocos2dxPrivacy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void infoStaticsAndTheEnvironmentOnCreatePublishesFollowTheDeviceAndPrivacyConsent() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals("35", Cocos2dxActivity.getenv("platform.version", null));
        assertEquals("false", Cocos2dxActivity.getenv("android.pc", null));
        assertEquals(Build.MODEL, Cocos2dxActivity.getenv("android.device_id", null));
        assertEquals(Build.MANUFACTURER, Cocos2dxActivity.getenv("android.device_manufacturer", null));
        assertEquals("0", Cocos2dxActivity.getenv("mcc", null));
        assertEquals("SSR", host.call("kr.ixralio.ssr.BaseActivity.getResourceString app_name"));

        assertEquals("landscape_right", BaseActivity.getOrientationName());
        assertFalse(BaseActivity.isLockDeviceOrientation());
        // The lock is switched on and back off, so the test ends in the same unlocked state it
        // started in.
        BaseActivity.lockDeviceOrientation(true);
        assertTrue(BaseActivity.isLockDeviceOrientation());
        BaseActivity.lockDeviceOrientation(false);
        assertFalse(BaseActivity.isLockDeviceOrientation());

        // no Play services on this host: the real ads-identifier client answers nothing
        assertEquals("", Cocos2dxAdvertisingId.getAdvertisingId(5000));

        // Consent is withdrawn before the relaunch because the values are published as the app
        // starts. The finally block gives consent back even if an assertion fails, so later tests
        // in the same JVM start with consent given.
        Cocos2dxPrivacy.setPrivacyAgreed(false);
        try {
            assertEquals("", Cocos2dxPrivacy.getDeviceModel());
            host.shutdown();
            host = AppHost.launch();
            assertEquals("", Cocos2dxActivity.getenv("android.device_id", null));
            assertEquals("0", Cocos2dxActivity.getenv("mcc", null));
        } finally {
            Cocos2dxPrivacy.setPrivacyAgreed(true);
        }
        host.shutdown();
    }
}
