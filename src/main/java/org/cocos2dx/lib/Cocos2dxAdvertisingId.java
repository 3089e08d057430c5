/*
 * Fetches the device advertising id on a background daemon thread once the privacy agreement check
 * passes, and lets callers wait a bounded time for it. prefetch starts a single shared FutureTask
 * under sLock. getAdvertisingId calls prefetch itself, then blocks on that task up to the timeout.
 * fetch reaches the Play services client by reflection, so the class still loads without that
 * library, and yields an empty string on any failure.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Cocos2dxAdvertisingId {
    private static final String TAG = "Cocos2dxAdvertisingId";
    private static final String CLIENT_CLASS =
        "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    /**
     * Guards sTask so that concurrent prefetch calls start at most one fetch thread.
     */
    private static final Object sLock = new Object();
    /**
     * Set once a fetch thread has started and never cleared, so an empty or failed result is not
     * retried and later callers reuse it.
     */
    @Nullable
    private static FutureTask<String> sTask;

    private Cocos2dxAdvertisingId() {
    }

    public static void prefetch(@Nullable Context context) {
        try {
            if (context == null || !Cocos2dxPrivacy.isPrivacyAgreed()) {
                return;
            }
            synchronized (sLock) {
                if (sTask != null) {
                    return;
                }
                Context appContext = context.getApplicationContext();
                if (appContext == null) {
                    appContext = context;
                }
                final Context fetchContext = appContext;
                final FutureTask<String> task = new FutureTask<>(() -> fetch(fetchContext));
                Thread thread = new Thread(task, "AdvertisingIdFetch");
                // Daemon, so a fetch that hangs does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
                // Assigned only after start succeeds; if creating or starting the thread throws,
                // sTask stays null and a later call can try again.
                sTask = task;
            }
        } catch (final Throwable t) {
            Log.w(TAG, "advertising id prefetch failed", t);
        }
    }

    /**
     * Returns "" when privacy is not agreed, no task could be started, the wait times out or is
     * interrupted, or anything fails. A negative timeout is clamped to 0, which returns at once if
     * the fetch is done and otherwise times out.
     */
    @NonNull
    public static String getAdvertisingId(int timeoutMs) {
        String id = "";
        try {
            if (!Cocos2dxPrivacy.isPrivacyAgreed()) {
                return id;
            }
            prefetch(Cocos2dxActivity.getContext());
            FutureTask<String> task;
            synchronized (sLock) {
                task = sTask;
            }
            if (task == null) {
                return id;
            }
            String value = task.get(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
            return value != null ? value : id;
        } catch (final TimeoutException e) {
            Log.w(TAG, "advertising id timeout (" + timeoutMs + "ms)");
        } catch (final java.lang.InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (final Throwable t) {
            Log.w(TAG, "advertising id failed", t);
        }
        return id;
    }

    /**
     * Calls the static getAdvertisingIdInfo(Context), then getId on its result; a null info or a
     * non-String id leaves the result "".
     */
    @NonNull
    private static String fetch(@NonNull Context context) {
        String id = "";
        try {
            Class<?> clazz = Class.forName(CLIENT_CLASS);
            Method getInfo = clazz.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info == null) {
                return id;
            }
            Method getId = info.getClass().getMethod("getId");
            Object idValue = getId.invoke(info);
            if (idValue instanceof String) {
                id = (String) idValue;
            }
        } catch (final java.lang.ClassNotFoundException e) {
            // Play services ads library is not bundled; no id available.
        } catch (final Throwable t) {
            Log.w(TAG, "advertising id fetch failed", t);
        }
        return id;
    }
}
