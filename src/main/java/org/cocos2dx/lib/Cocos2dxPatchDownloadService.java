/*
 * Adapts the generic background download service to patch downloads: channel, icon, activity and
 * the controller link come from the app's Registration, and texts come from patch string
 * resources. Each start records whether the engine is SSRA, which selects a separate progress
 * channel and hides the progress badge. When the service stops, it reports to the controller so a
 * parked restart can run. Legacy completions ask the app to schedule a reminder.
 */
package org.cocos2dx.lib;

import android.content.Intent;
import android.util.Log;

/** Patch-specific behavior atop the generic Cocos2dx background transfer service. */
public abstract class Cocos2dxPatchDownloadService
        extends Cocos2dxBackgroundDownloadService {
    /**
     * Set on each onStartCommand and read by the channel-id and badge hooks.
     */
    private boolean ssraProgress;

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {
        // Set before super.onStartCommand runs, so any hook it calls sees this start's engine
        // kind.
        ssraProgress = PatchDownloadStatus.snapshot().isSsra();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected String getNotificationChannelId() {
        // SSRA progress gets its own channel id: a registered id "dl" becomes "dl.patch_progress".
        // The legacy engine uses the registered id unchanged.
        return getPatchDownloadRegistration().progressChannelId +
                (ssraProgress ? ".patch_progress" : "");
    }

    @Override
    protected boolean shouldShowProgressBadge() {
        return !ssraProgress;
    }

    @Override
    protected String getNotificationChannelName() {
        return getPatchDownloadRegistration().progressChannelName;
    }

    @Override
    protected int getSmallIconResId() {
        return getPatchDownloadRegistration().smallIcon;
    }

    @Override
    protected Class<?> getMainActivityClass() {
        return getPatchDownloadRegistration().activityClass;
    }

    @Override
    protected String getDownloadingText() {
        return getString(R.string.cocos_patch_downloading);
    }

    @Override
    protected String getApplyingText() {
        return getString(R.string.cocos_patch_applying);
    }

    @Override
    protected String getCompleteText() {
        return getString(R.string.cocos_patch_download_complete);
    }

    @Override
    protected String getConnectionFailedText() {
        return getString(R.string.cocos_patch_connection_failed);
    }

    @Override
    protected boolean isAppForeground() {
        return getPatchDownloadRegistration().appState.isForeground();
    }

    @Override
    protected void onDownloadServiceStopped() {
        // Clears the Registration's started and stopping flags and replays any start that was
        // parked during the stop.
        Cocos2dxPatchDownloadController.onServiceDestroyed(
                getPatchDownloadRegistration());
    }

    @Override
    protected boolean postCompletionNotification() {
        Cocos2dxPatchDownloadController.Registration registration =
                getPatchDownloadRegistration();
        // The post result is not checked; this method reports true in either case.
        Cocos2dxPatchDownloadController.postNotification(this, registration,
                registration.completionId,
                R.string.cocos_patch_download_complete);
        return true;
    }

    @Override
    protected void onDownloadCompleted() {
        // SSRA completions schedule no reminder.
        if (PatchDownloadStatus.snapshot().isSsra()) return;
        // Legacy patch engine retains its reminder configuration.
        String delay = Cocos2dxActivity.getenv("app.download.push.secs", "");
        // The default delay is one day (86400 s). A non-empty numeric setting such as "3600"
        // replaces it, and an unparsable one is logged and the default kept.
        int seconds = 24 * 3600;
        try {
            if (!delay.isEmpty()) seconds = Integer.parseInt(delay);
        } catch (NumberFormatException e) {
            Log.w("PatchDownloadService", "Invalid legacy reminder delay", e);
        }
        scheduleLegacyCompletionReminder(seconds, getCompleteText());
    }

    /** Bridges the service to the app-owned controller and branding resources. */
    protected abstract Cocos2dxPatchDownloadController.Registration
            getPatchDownloadRegistration();

    /** App hook for the existing legacy completion reminder; no-op by default. */
    protected void scheduleLegacyCompletionReminder(
            int delaySeconds,
            String content
    ) {
    }
}
