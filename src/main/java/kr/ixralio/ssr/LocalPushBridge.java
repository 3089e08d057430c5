/*
 * Forwards each local-push call unchanged to PushLocal and holds the channel id that PushLocal and
 * DownloadService share.
 */
package kr.ixralio.ssr;

import android.content.Context;

/**
 * Thin entry point for local-push callers; delegates to PushLocal.
 */
public final class LocalPushBridge {
    /**
     * Serves as both the Android notification channel id and the channel given to the patch
     * download registration, so changing it changes both.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    private LocalPushBridge() {
    }

    public static void setPushLocalData(String data) {
        PushLocal.setPushLocalData(data);
    }

    public static void cancelPushByTag(String tag) {
        PushLocal.cancelPushByTag(tag);
    }

    public static void addPush(int id, int delaySec, String title, String msg, String data) {
        PushLocal.addPush(id, delaySec, title, msg, data);
    }

    /**
     * Returns false when PushLocal posts nothing, for example while the activity is in the
     * foreground.
     */
    public static boolean notifyPush(Context context, String title, String msg, String data) {
        return PushLocal.notifyPush(context, title, msg, data);
    }
}
