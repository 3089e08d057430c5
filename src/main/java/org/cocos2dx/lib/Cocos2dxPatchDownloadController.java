/*
 * Drives a foreground background-download service and user alerts from the patch state that
 * PatchDownloadStatus.snapshot() reads. Lifecycle and download callbacks decide whether to start
 * or stop the service class named in a Registration. While the app is not in the foreground, they
 * also post approval, error or completion notifications. The Registration holds the started and
 * stopping flags, which are shared by every controller built on it and by the service; the service
 * reports its end through onServiceDestroyed. A start requested while a stop is still pending is
 * parked on the Registration and replayed at that point.
 */
package org.cocos2dx.lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;

public final class Cocos2dxPatchDownloadController {
    /**
     * Supplies the host's view of the app: isForeground decides whether alerts are posted, and
     * isMultiWindowMode blocks start().
     */
    public interface AppState {
        boolean isForeground();
        boolean isMultiWindowMode();
    }

    /**
     * Holds fixed configuration plus mutable service flags. The flags are read and written by
     * every controller holding this instance and by onServiceDestroyed, so service state is
     * tracked per Registration, not per controller.
     */
    public static final class Registration {
        final Class<? extends Cocos2dxBackgroundDownloadService> serviceClass;
        final Class<?> activityClass;
        final int smallIcon;
        final String progressChannelId;
        final String progressChannelName;
        final String alertChannelId;
        /**
         * These three ids are the notification ids for the alerts. postNotification also uses them
         * as PendingIntent request codes, and onResume cancels all three.
         */
        final int approvalId;
        final int errorId;
        final int completionId;
        final AppState appState;
        /**
         * True from a successful startForegroundService until a stop is issued or
         * onServiceDestroyed runs.
         */
        private boolean serviceStarted;
        /**
         * True after stopService was accepted and before the service reports its destruction;
         * while it is set, start() parks its request instead of starting.
         */
        private boolean serviceStopping;
        /**
         * Held weakly so a parked restart does not keep a finished controller alive;
         * onServiceDestroyed calls start() on it if it is still reachable.
         */
        private WeakReference<Cocos2dxPatchDownloadController> restartController;

        public Registration(
            Class<? extends Cocos2dxBackgroundDownloadService> serviceClass,
            Class<?> activityClass,
            int smallIcon,
            String progressChannelId,
            String progressChannelName,
            String alertChannelId,
            int approvalId,
            int errorId,
            int completionId,
            AppState appState
        ) {
            this.serviceClass = serviceClass;
            this.activityClass = activityClass;
            this.smallIcon = smallIcon;
            this.progressChannelId = progressChannelId;
            this.progressChannelName = progressChannelName;
            this.alertChannelId = alertChannelId;
            this.approvalId = approvalId;
            this.errorId = errorId;
            this.completionId = completionId;
            this.appState = appState;
        }
    }

    private static final String TAG = "PatchDownloadController";

    private final Context context;
    private final Registration registration;
    /**
     * start and stop repost themselves to this handler when called from another thread, so the
     * Registration flags are changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    /**
     * Holds the Cocos2dxActivity generation for which an alert was last posted; -1 means none.
     * onResume resets both fields so the next background period can alert again.
     */
    private long postedAskGeneration = -1;
    private long postedErrorGeneration = -1;

    public Cocos2dxPatchDownloadController(Context context, Registration registration) {
        this.context = context;
        this.registration = registration;
    }

    public boolean isServiceStarted() {
        return registration.serviceStarted;
    }

    public void start() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        // Nothing starts if the controller is destroyed, the service is already started, the
        // device runs below Android P, the app is in multi-window mode, or the snapshot does not
        // need the service (for example a legacy status of "complete").
        if (destroyed || registration.serviceStarted ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                !PatchDownloadStatus.snapshot().needsBackgroundService() ||
                registration.appState.isMultiWindowMode()) {
            return;
        }
        // A stop is still in flight, so the request is parked; onServiceDestroyed replays it once
        // the service is gone rather than starting alongside the stop.
        if (registration.serviceStopping) {
            registration.restartController =
                    new WeakReference<>(this);
            return;
        }
        try {
            context.startForegroundService(
                    new Intent(context, registration.serviceClass));
            // The flag is set only after the call returns; a RuntimeException leaves it false, so
            // a later start() can try again.
            registration.serviceStarted = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Background download service start failed", e);
        }
    }

    public void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::stop);
            return;
        }
        stopService(false);
    }

    /**
     * With clearStartedState true, the serviceStarted check is skipped, so a service is stopped
     * even if this Registration does not think it started one. Any parked restart is dropped in
     * every case.
     */
    private void stopService(boolean clearStartedState) {
        registration.restartController = null;
        if (registration.serviceStopping ||
                (!clearStartedState && !registration.serviceStarted) ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        try {
            boolean stopping = context.stopService(
                    new Intent(context, registration.serviceClass));
            // stopService returns true only when a running service was asked to stop, so
            // serviceStopping is set only then; when it returns false, start() is free to start
            // again at once.
            registration.serviceStopping = stopping;
            registration.serviceStarted = false;
        } catch (RuntimeException e) {
            Log.w(TAG, "Background download service stop failed", e);
        }
    }

    public void onDownloadStarted() {
        start();
    }

    /**
     * While approval is pending, this stops the service and, if the app is in the background,
     * posts the approval alert at most once per ask generation. The generation is recorded only
     * after a successful post, so a refused post is retried on the next call.
     */
    public void onDownloadAsk() {
        if (destroyed ||
                !PatchDownloadStatus.snapshot().isWaitingForApproval()) return;
        stop();
        if (!registration.appState.isForeground()) {
            long generation =
                    Cocos2dxActivity.patchDownloadAskGeneration();
            if (postedAskGeneration == generation) return;
            if (postNotification(context, registration,
                    registration.approvalId,
                    R.string.cocos_patch_approval_required)) {
                postedAskGeneration = generation;
            }
        }
    }

    /**
     * Follows the same flow as onDownloadAsk for an SSRA error status, with its own generation
     * field and the errorId notification.
     */
    public void onDownloadError() {
        if (destroyed ||
                !PatchDownloadStatus.snapshot().isError()) return;
        stop();
        if (!registration.appState.isForeground()) {
            long generation =
                    Cocos2dxActivity.patchDownloadErrorGeneration();
            if (postedErrorGeneration == generation) return;
            if (postNotification(context, registration,
                    registration.errorId,
                    R.string.cocos_patch_error_requires_attention)) {
                postedErrorGeneration = generation;
            }
        }
    }

    /**
     * A pending approval or error goes to the matching Cocos2dxActivity notify hook instead of
     * starting the service; otherwise start() applies its own checks.
     */
    public void onBackground() {
        if (destroyed) return;
        if (PatchDownloadStatus.snapshot().isWaitingForApproval()) {
            Cocos2dxActivity.notifyPendingPatchDownloadAsk();
        } else if (PatchDownloadStatus.snapshot().isError()) {
            Cocos2dxActivity.notifyPendingPatchDownloadError();
        } else {
            start();
        }
    }

    public void onResume() {
        if (destroyed) return;
        postedAskGeneration = -1;
        postedErrorGeneration = -1;
        PatchDownloadStatus status =
                PatchDownloadStatus.snapshot();
        // For SSRA, the service runs exactly while needsBackgroundService() holds. Otherwise it is
        // stopped with stopService(true) and its progress notification is removed.
        if (status.isSsra()) {
            if (status.needsBackgroundService()) {
                start();
            } else {
                stopService(true);
                NotificationManager manager = notificationManager(context);
                // The background service's progress notification.
                if (manager != null) manager.cancel(Cocos2dxBackgroundDownloadService.DOWNLOADING_PUSH_ID);
            }
        } else {
            // For the legacy engine, only a service this Registration started is stopped, once the
            // completed count equals the total: 500/500 gives 1.0 and stops it, while 499/500
            // leaves it running.
            long complete = Long.parseLong(Cocos2dxActivity.getenv(
                    "patch.download_complete", "0"));
            long total = Long.parseLong(Cocos2dxActivity.getenv(
                    "patch.download_total", "1"));
            if (registration.serviceStarted && (double) complete / total == 1.0)
                stopService(false);
        }
        // The app is visible again, so the approval, error and completion alerts are dismissed.
        NotificationManager manager = notificationManager(context);
        if (manager != null) {
            manager.cancel(registration.approvalId);
            manager.cancel(registration.errorId);
            manager.cancel(registration.completionId);
        }
    }

    /**
     * The controller is marked dead first so later callbacks return early, and queued start/stop
     * reposts are dropped. The final stop() still stops the service because stopService does not
     * check destroyed.
     */
    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        stop();
    }

    /**
     * Reached from the service's stop hook. It resets both flags and then, if a start was parked
     * during the stop, restarts through that controller, whose own checks decide whether a service
     * is still needed.
     */
    static void onServiceDestroyed(Registration registration) {
        Cocos2dxPatchDownloadController owner =
                registration.restartController == null ? null :
                        registration.restartController.get();
        registration.restartController = null;
        registration.serviceStarted = false;
        registration.serviceStopping = false;
        if (owner != null) owner.start();
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Returns false when system notifications are disabled or unavailable. */
    static boolean postNotification(
            Context context,
            Registration registration,
            int id,
            int textResId
    ) {
        NotificationManager manager = notificationManager(context);
        // Returning false here leaves the callers' generation unrecorded, so they try again later.
        if (manager == null || !manager.areNotificationsEnabled()) return false;
        CharSequence title = context.getApplicationInfo().loadLabel(
                context.getPackageManager());
        // Channels exist only from Android O; creating an existing channel again keeps the user's
        // settings, so this call just makes sure the channel exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    registration.alertChannelId,
                    title,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        // The notification id doubles as the request code, so each alert keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                new Intent(context, registration.activityClass),
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(
                context, registration.alertChannelId)
                .setSmallIcon(registration.smallIcon)
                .setContentTitle(title)
                .setContentText(context.getString(textResId))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND |
                        NotificationCompat.DEFAULT_VIBRATE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setOngoing(false)
                .setNumber(1)
                .build();
        manager.notify(id, notification);
        Log.d(TAG, "Patch notification posted id=" + id);
        return true;
    }
}
