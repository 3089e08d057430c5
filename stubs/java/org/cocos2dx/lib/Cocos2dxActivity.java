/*
 * STAND-IN for the Cocos2d-x engine's activity (the native engine is not part of this project).
 * It keeps the engine's environment variables (getenv/setenv), loaded once from the settings
 * asset "cocos2dx_env.properties", shows a plain surface in place of the GL view, and raises the
 * patch-download hooks when the game sets "patch.status", as the engine does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cocos2dxActivity extends AppCompatActivity {
    private static final String TAG = "Cocos2dxActivity";
    private static final Map<String, String> env = new ConcurrentHashMap<>();
    private static boolean envLoaded;
    private static Cocos2dxActivity sContext;
    private static long askGeneration;
    private static long errorGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sContext = this;
        loadEnv(this);
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));
    }

    private static synchronized void loadEnv(Context context) {
        if (envLoaded) return;
        envLoaded = true;
        Properties p = new Properties();
        try (InputStream in = context.getAssets().open("cocos2dx_env.properties")) {
            p.load(in);
        } catch (Exception e) {
            Log.w(TAG, "no engine settings", e);
        }
        for (String key : p.stringPropertyNames()) env.putIfAbsent(key, p.getProperty(key));
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getenv(String key, String defValue) {
        String value = env.get(key);
        return value != null ? value : defValue;
    }

    public static void setenv(String key, String value) {
        String old = env.put(key, value == null ? "" : value);
        if (key.equals("patch.status") && !String.valueOf(value).equals(old)) onPatchStatus(String.valueOf(value));
    }

    /** The engine's reaction to a new patch status: started, waiting for approval, or error. */
    private static void onPatchStatus(String status) {
        final Cocos2dxActivity activity = sContext;
        String head = status.contains(".") ? status.substring(0, status.indexOf('.')) : status;
        if (status.equals("ask_download")) askGeneration++;
        if (head.equals("error")) errorGeneration++;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (status.equals("ask_download")) activity.onPatchDownloadAsk();
            else if (head.equals("error")) activity.onPatchDownloadError();
            else if (head.equals("downloading")) activity.onPatchDownloadStarted();
        });
    }

    public static long patchDownloadAskGeneration() {
        return askGeneration;
    }

    public static long patchDownloadErrorGeneration() {
        return errorGeneration;
    }

    public static void notifyPendingPatchDownloadAsk() {
        Cocos2dxActivity activity = sContext;
        if (activity != null) activity.runOnUiThread(activity::onPatchDownloadAsk);
    }

    public static void notifyPendingPatchDownloadError() {
        Cocos2dxActivity activity = sContext;
        if (activity != null) activity.runOnUiThread(activity::onPatchDownloadError);
    }

    protected void onPatchDownloadStarted() {}

    protected void onPatchDownloadAsk() {}

    protected void onPatchDownloadError() {}

    public int getCurrentDisplayRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /** The GL thread is the main thread here. */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sContext == this) sContext = null;
    }
}
