/*
 * Gates device-identifying values behind a process-wide privacy-agreed flag. When the flag is
 * false, every getter returns an empty string without reading the system.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class Cocos2dxPrivacy {
    /**
     * Defaults to agreed; volatile so a change made on any thread is seen by later reads.
     */
    private static volatile boolean sPrivacyAgreed = true;

    private Cocos2dxPrivacy() {
    }

    public static void setPrivacyAgreed(boolean privacyAgreed) {
        sPrivacyAgreed = privacyAgreed;
    }

    public static boolean isPrivacyAgreed() {
        return sPrivacyAgreed;
    }

    public static String getUserDeviceName(Context context) {
        // Settings.Global.DEVICE_NAME exists only from Android N MR1, so older releases also get
        // an empty string.
        if (!sPrivacyAgreed || context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return "";
        }

        try {
            String deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            return deviceName != null ? deviceName : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return sPrivacyAgreed && Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getDeviceManufacturer() {
        return sPrivacyAgreed && Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
    }

    public static String getDeviceBrand() {
        return sPrivacyAgreed && Build.BRAND != null ? Build.BRAND : "";
    }

}
