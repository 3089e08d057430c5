/*
 * Schedules and shows local notifications. addPush packs the title, message and data into a
 * one-time WorkManager job that is tagged with the push id and delayed by seconds. When the job
 * runs, PushLocalWorker calls notifyPush through LocalPushBridge, and notifyPush posts the
 * notification unless the activity is in the foreground. Jobs can be cancelled by tag or by
 * request UUID. Static state is shared across calls: a data string that callers set and read, a
 * rising PendingIntent request code, and one CPU wake lock held while notifyPush builds and posts.
 */
package kr.ixralio.ssr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PushLocal {
    private static final String TAG = "PushLocal";

    public static final String NOTIFICATION_CHANNEL_ID = LocalPushBridge.NOTIFICATION_CHANNEL_ID;
    public static final String NOTIFICATION_TITLE_KEY = "notification_title";
    public static final String NOTIFICATION_MSG_KEY = "notification_msg";
    public static final String NOTIFICATION_DATA_KEY = "notification_data";

    /**
     * Kept only in memory; getPushData returns whatever setPushLocalData last stored, or null
     * before any call.
     */
    private static String pushLocalData = null;
    /**
     * Incremented before each use, so the first PendingIntent gets 3214. A new code per
     * notification keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier pending
     * intent.
     */
    private static int gPendingIntentRequestCode = 3213;
    /**
     * Only one lock is held at a time: acquire skips while this is set, and release clears it.
     */
    private static PowerManager.WakeLock sCpuWakeLock;

    public static void setPushLocalData(String msg){
        Log.d(TAG, "setPushLocalData: " + msg);
        pushLocalData = msg;
    }

    /**
     * delaySec is a delay in seconds. The id becomes the tag, so every push sharing an id
     * is cancelled together.
     */
    public static void addPush(int id, int delaySec, String title, String msg, String data){
        Log.d(TAG, String.format("======== addPush delaySec: %d, title: %s, msg: %s, data: %s", delaySec, title, msg, data));

        Data inputData = new Data.Builder()
                .putString(NOTIFICATION_TITLE_KEY, title)
                .putString(NOTIFICATION_MSG_KEY, msg)
                .putString(NOTIFICATION_DATA_KEY, data)
                .build();

        // Example: id 7002 gives tag "7002", the same string that cancelPush(7002) builds, so both
        // reach this job.
        String tagStr = Integer.toString(id);
        // Each request gets a random id, so enqueueing twice with the same push id schedules two
        // jobs; only the shared tag groups them.
        UUID requestId = UUID.randomUUID();
        OneTimeWorkRequest workRequestF = new OneTimeWorkRequest.Builder(PushLocalWorker.class)
                .setInitialDelay(delaySec, TimeUnit.SECONDS)
                .setInputData(inputData)
                .setId(requestId)
                .addTag(tagStr)
                .build();

        // An enqueue failure is only logged, so the caller gets no sign that nothing was
        // scheduled.
        try{
            WorkManager.getInstance(BaseActivity.getContext())
                    .enqueue(workRequestF);
        }catch (RuntimeException ex){
            Log.e(TAG, "enqueue local push failed.", ex);
        }

    }

    /**
     * Always returns 1, whether or not any work carried that tag.
     */
    public static int cancelPush(int code){
        cancelPushByTag(Integer.toString(code));
        return 1;
    }

    public static void cancelPushByUUID(UUID requestId){
        try{
            WorkManager.getInstance(BaseActivity.getContext()).cancelWorkById(requestId);
        }catch (RuntimeException ex){
            Log.e(TAG, "cancel local push by uuid failed.", ex);
        }
    }

    public static void cancelPushByTag(String tag){
        try{
            // Cancels only jobs that have not finished; a notification already posted stays on
            // screen.
            WorkManager.getInstance(BaseActivity.getContext()).cancelAllWorkByTag(tag);
        }catch (RuntimeException ex){
            Log.e(TAG, "cancel local push by tag failed.", ex);
        }

    }

    public static String getPushData(){
        Log.d(TAG, "getPushLocalData: " + pushLocalData);
        return pushLocalData;
    }

    public static boolean notifyPush(Context context, String title, String msg, String data){
        Log.d(TAG, String.format("notifyPush title: %s, msg: %s, data: %s", title, msg, data));

        try{
            // A foreground activity suppresses the push and returns false, which PushLocalWorker
            // turns into a failed result. An exception from the check also returns false.
            if (BaseActivity.isActivityForeground()) {
                Log.e(TAG, "Activity is at foreground.");
                return false;
            }
        }catch (Exception e){
            Log.e(TAG, "PushLocal Exception : " + e.toString());
            return false;
        }

        try {
            // The lock is taken before building and released in the finally block, so an exception
            // while posting still frees it.
            acquireCpuWakeLock(context);

            Intent intent = new Intent(context, SuperActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running SuperActivity at the top of its task
            // instead of stacking a new one. The data travels as the push_local_data extra.
            int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            intent.addFlags(flags);
            intent.putExtra("push_local_data", data);
            // FLAG_IMMUTABLE stops the app that receives the PendingIntent from changing the
            // wrapped intent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, nextPendingIntentRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notification = new Notification.Builder(context);

            final String RESOURCE_DRAWABLE_KEY = "drawable";
            final String RESOURCE_LARGE_ICON = "ic_large";
            final String RESOURCE_SMALL_ICON = "ic_small";

            // Icons are looked up by resource name through BaseActivity rather than through R
            // constants.
            int resId = BaseActivity.getResourceIdentifier(context, RESOURCE_LARGE_ICON, RESOURCE_DRAWABLE_KEY);
            notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            notification.setSmallIcon(BaseActivity.getResourceIdentifier(context, RESOURCE_SMALL_ICON, RESOURCE_DRAWABLE_KEY));
            notification.setContentTitle(title);
            notification.setContentText(msg);
            notification.setAutoCancel(true);
            notification.setWhen(System.currentTimeMillis());
            notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            notification.setContentIntent(contentIntent);

            // From Android 8.0 every notification needs a channel, and re-creating an existing
            // channel id is accepted, so this runs on each push. Changes to lights, vibration or
            // importance made here do not reach a channel that already exists on the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String NOTIFICATION_CHANNEL_NAME="SSR";
                NotificationChannel channel = new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.enableLights(true);
                channel.setLightColor(0xFF00FF00);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
                channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
                notification.setChannelId(NOTIFICATION_CHANNEL_ID);
                // The fixed notification id 1 means a new push replaces the one still showing
                // instead of adding another.
                notificationManager.notify(1, notification.build());
            }
            else{
                // Without channels, the builder's priority decides how prominently the
                // notification appears.
                notification.setPriority(Notification.PRIORITY_MAX);
                notificationManager.notify(1, notification.build());
            }
        }finally {
            releaseCpuLock();
        }

        return true;
    }

    private static synchronized int nextPendingIntentRequestCode() {
        // Pre-incrementing under the class lock keeps codes distinct across threads: 3213 becomes
        // 3214, then 3215.
        return ++gPendingIntentRequestCode;
    }

    private static synchronized void acquireCpuWakeLock(Context context) {
        final String TAG_WAKELOCK = "PushWakeLock";
        final String WAKELOCK_TAG = "ssr";

        Log.d(TAG_WAKELOCK, "Acquiring cpu wake lock");
        // If a lock is already held, the call returns without taking a second one, so one release
        // clears it.
        if (sCpuWakeLock != null) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        sCpuWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, WAKELOCK_TAG);
        // Acquired with no timeout, so the lock stays held until releaseCpuLock runs.
        sCpuWakeLock.acquire();
    }

    private static synchronized void releaseCpuLock() {
        final String TAG_WAKELOCK = "PushWakeLock";
        Log.d(TAG_WAKELOCK, "Releasing cpu wake lock");
        // The null check lets release run without error when acquire failed. Clearing the field
        // lets the next notifyPush take a new lock.
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
