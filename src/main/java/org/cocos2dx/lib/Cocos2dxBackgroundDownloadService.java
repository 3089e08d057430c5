/*
 * Runs a foreground service that shows patch download progress in an ongoing notification by
 * polling PatchDownloadStatus.snapshot on the main thread every 1.2 seconds. onStartCommand checks
 * permissions, enters the foreground, registers a network callback and posts the first poll; each
 * poll then either reschedules itself or ends the service through finishService or
 * stopDownloadService. Network callbacks set mIsNetworkAvailable through the main handler, and
 * that flag switches the notification to the connection-failed text. Subclasses supply texts,
 * channel, icon and activity, and may hook completion and stop. clearWork cancels pending polls
 * and unregisters the callback so no poll or network update is handled after a stop.
 */
package org.cocos2dx.lib;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

// Shared base for the background-download FOREGROUND_SERVICE used by patch downloads.
// Concrete subclasses supply the notification texts, channel id, icon and
// the main activity class.
public abstract class Cocos2dxBackgroundDownloadService extends Service {
    /**
     * One id for both the ongoing progress notice and the completion notice, so the completion
     * notice replaces the progress notice in place.
     */
    public static final int DOWNLOADING_PUSH_ID = 7001;
    private static final String TAG = "BgDownloadService";

    /**
     * True only between a successful startForeground and clearWork; it blocks a second start and
     * makes stale polls and network updates do nothing.
     */
    private boolean mIsServiceWorking = false; // 服务状态
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private ConnectivityManager mConnectivityManager;
    /**
     * Only the network callback sets this false, and it is ignored when mNetworkCheckAllowed is
     * false.
     */
    private boolean mIsNetworkAvailable = false;
    private boolean mNetworkCheckAllowed = false;
    private boolean mNetworkCallbackRegistered = false;
    /**
     * Passed to stopSelf, which stops the service only if no newer start request has arrived
     * since.
     */
    private int mLastStartId;
    /**
     * When true, onDestroy leaves the completion notice on screen instead of removing it.
     */
    private boolean mKeepCompletedNotification = false;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A runtime failure during a poll stops the service instead of propagating on the main thread.
     */
    private final Runnable mPoll = () -> {
        try {
            updateNotification();
        } catch (RuntimeException e) {
            Log.w(TAG, "Download notification update failed", e);
            stopDownloadService();
        }
    };

    protected abstract int getSmallIconResId();
    protected String getNotificationChannelName() { return "download"; }
    protected abstract String getNotificationChannelId();
    protected abstract Class<?> getMainActivityClass();
    protected abstract String getDownloadingText();
    protected String getApplyingText() { return getDownloadingText(); }
    protected abstract String getCompleteText();
    protected abstract String getConnectionFailedText();
    protected void onDownloadCompleted() {}
    /**
     * Return true when the subclass has posted its own completion notification; the service then
     * removes its own notice.
     */
    protected boolean postCompletionNotification() { return false; }
    /**
     * When true at completion, the service stops and removes its notice without showing a
     * completion message.
     */
    protected boolean isAppForeground() { return false; }
    protected boolean shouldShowProgressBadge() { return true; }
    protected void onDownloadServiceStopped() {}

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Re-posts itself to the main looper when called from another thread, so all state changes
     * happen there; such a caller returns before the stop has happened.
     */
    protected void stopDownloadService() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(this::stopDownloadService);
            return;
        }
        finishService(false);
    }

    // 清理自己
    private void clearWork()  {
        // The working flag is cleared first so any callback already queued sees the service as
        // stopped; then every pending poll and network update is dropped.
        mIsServiceWorking = false;
        mMainHandler.removeCallbacksAndMessages(null);
        if (mNetworkCallbackRegistered && mConnectivityManager != null) {
            // Reset before unregistering, so an unregister that throws is not attempted again
            // later.
            mNetworkCallbackRegistered = false;
            try {
                mConnectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                Log.w(TAG, "Network callback cleanup failed", e);
            }
        }
    }

    /**
     * true detaches the notification from the service so the completion notice outlives it; false
     * removes and cancels it. stopSelf sits in finally so the service still stops if notification
     * cleanup throws.
     */
    private void finishService(boolean keepCompletedNotification) {
        mKeepCompletedNotification = keepCompletedNotification;
        clearWork();

        int stopFlags = keepCompletedNotification ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE;
        try {
            stopForeground(stopFlags);
            if (!keepCompletedNotification && mNotificationManager != null) {
                mNotificationManager.cancel(DOWNLOADING_PUSH_ID);
            }
        } catch(Exception e){
            Log.w(TAG, "Notification cleanup failed", e);
        } finally {
            stopSelf(mLastStartId);
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        stopDownloadService();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // 如果自己销毁，重置所有状态
        clearWork();
        // Skipped when finishService chose to keep the completion notice.
        if (!mKeepCompletedNotification) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(DOWNLOADING_PUSH_ID);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Notification cleanup on destroy failed", e);
            }
        }
        onDownloadServiceStopped();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        if (mIsServiceWorking) {
            return START_NOT_STICKY;
        }
        mKeepCompletedNotification = false;
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A missing FOREGROUND_SERVICE permission or a null intent ends the service before it
        // enters the foreground.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_DENIED || intent == null) {
            stopDownloadService();
            return START_NOT_STICKY;
        }
        // Without ACCESS_NETWORK_STATE no callback is registered and progress is always shown as
        // connected.
        mNetworkCheckAllowed = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED;
        mBuilder = new NotificationCompat.Builder(this, getNotificationChannelId());
        try {
            // If startForeground throws, the service stops without ever being marked working.
            startForeground(DOWNLOADING_PUSH_ID, prepareNotification(mBuilder));
        } catch (Exception e) {
            Log.w(TAG, "Foreground download service could not start", e);
            stopDownloadService();
            return START_NOT_STICKY;
        }
        mIsServiceWorking = true;
        // Assumed connected until the callback reports a lost network.
        mIsNetworkAvailable = true;
        // 全局对网络连接状态的进行监听
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        mConnectivityManager = getSystemService(ConnectivityManager.class);
        if (mNetworkCheckAllowed && mConnectivityManager != null) {
            try {
                mConnectivityManager.requestNetwork(request, networkCallback);
                mNetworkCallbackRegistered = true;
            } catch (RuntimeException e) {
                Log.w(TAG, "Network monitoring unavailable", e);
            }
        }
        // Runs the first poll on the main looper; every later poll is scheduled by
        // updateNotification itself.
        mMainHandler.post(mPoll);
        return START_NOT_STICKY;
    }

    /**
     * Checks in order: waiting for approval stops; complete shows the completion handling; no
     * longer needing the service stops; otherwise the progress is shown and the next poll is
     * scheduled.
     */
    private void updateNotification() {
        if (!mIsServiceWorking) {
            return;
        }
        PatchDownloadStatus status = PatchDownloadStatus.snapshot();
        if (status.isWaitingForApproval()) {
            stopDownloadService();
            return;
        }
        if (status.isComplete()) {
            // With the app in front no completion notice is shown; the notice is removed and the
            // service stops.
            if (isAppForeground()) {
                stopDownloadService();
                return;
            }
            boolean posted = false;
            // Only for isSsra does the subclass get the chance to post its own completion
            // notification.
            if (status.isSsra()) {
                try {
                    posted = postCompletionNotification();
                } catch (RuntimeException e) {
                    Log.w(TAG, "Completion notification failed; keeping task completion notice", e);
                }
            }
            // Turns the ongoing progress notice into a dismissible done notice under the same id.
            if (!posted) {
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                mBuilder.setProgress(0, 0, false);
                mBuilder.setOngoing(false);
                mBuilder.setAutoCancel(true);
                if (status.isSsra()) {
                    mBuilder.setNumber(1);
                }
                mBuilder.setContentText(getCompleteText());
                mNotificationManager.notify(DOWNLOADING_PUSH_ID, mBuilder.build());
            }
            Log.d(TAG, "Patch complete; stopping download service");
            try {
                onDownloadCompleted();
            } catch (RuntimeException e) {
                Log.w(TAG, "Completion reminder failed", e);
            } finally {
                // posted true removes this service's notice because the subclass posted its own;
                // false keeps the done notice. In finally, so a throwing onDownloadCompleted still
                // ends the service.
                finishService(!posted);
            }
            return;
        }
        // For isSsra the service lives while needsBackgroundService holds, otherwise while
        // isDownloading holds.
        if (status.isSsra() ? !status.needsBackgroundService() : !status.isDownloading()) {
            stopDownloadService();
            return;
        }
        // 每 1.2秒 更新状态
        double progress = status.rate * 10000;
        double percentProgress = Math.floor(progress) / 100;

        // Finalizing counts as progressing whatever the network; the error icon and
        // connection-failed text appear only when checks are allowed and the network was lost.
        boolean progressInNetwork = status.isFinalizing() || mIsNetworkAvailable || !mNetworkCheckAllowed;
        int icon = progressInNetwork ? android.R.drawable.stat_sys_download : android.R.drawable.stat_notify_error;
        mBuilder.setSmallIcon(icon);
        // The cast drops the decimals for the bar, so 12.34 shows as 12 of 100.
        mBuilder.setProgress(100, (int)percentProgress, false);
        if (progressInNetwork) {
            String statusText = status.isFinalizing() ? getApplyingText() : getDownloadingText();
            mBuilder.setContentText(statusText + " " + percentProgress + "%");
        } else {
            mBuilder.setContentText(getConnectionFailedText());
        }
        mNotificationManager.notify(DOWNLOADING_PUSH_ID, mBuilder.build());
        mMainHandler.postDelayed(mPoll, 1200);
    }

    private Notification prepareNotification(NotificationCompat.Builder builder) {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // tapping the notice opens the main activity.
        Intent mainActivityIntent = new Intent(this, getMainActivityClass());

        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setSmallIcon(getSmallIconResId());
        builder.setProgress(1, 0, true);
        builder.setContentIntent(mainActivityPendingIntent);
        builder.setSilent(true);
        builder.setOngoing(true);
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 创建 notificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getNotificationChannelId(), getNotificationChannelName(), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(shouldShowProgressBadge());
            nm.createNotificationChannel(channel);
            builder.setChannelId(getNotificationChannelId());
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        return builder.build();
    }

    /**
     * Posted to the main thread so the flag is only written where polls read it; the update is
     * dropped once the service has stopped.
     */
    private void updateNetworkAvailable(boolean isAvailable) {
        mMainHandler.post(() -> {
            if (mIsServiceWorking) {
                mIsNetworkAvailable = isAvailable;
            }
        });
    }

    /**
     * Registered in onStartCommand only when the network check is allowed, and unregistered in
     * clearWork.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            updateNetworkAvailable(true);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            updateNetworkAvailable(false);
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
    };
}
