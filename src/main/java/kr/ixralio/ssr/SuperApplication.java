/*
 * Initializes the Play Games v2 SDK when the application process starts, calling
 * PlayGamesSdk.initialize(Context) by reflection so that a build without that class only logs a
 * skip instead of failing.
 */
package kr.ixralio.ssr;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class SuperApplication extends Application {
    private static final String TAG = "SuperApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        
        initializePlayGamesSdk();
    }

    private void initializePlayGamesSdk() {
        Log.d(TAG, "PGS v2 SDK initialization requested: package=" + getPackageName()
                + ", gameServicesProjectId=" + getGameServicesProjectId());
        
        try {
            Class<?> playGamesSdkClass = Class.forName("com.google.android.gms.games.PlayGamesSdk");
            Method initializeMethod = playGamesSdkClass.getMethod("initialize", Context.class);
            initializeMethod.invoke(null, this);
            Log.d(TAG, "PGS v2 SDK initialized: PlayGamesSdk.initialize(Context) completed");
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "PGS v2 SDK initialization skipped: PlayGamesSdk class not found");
        } catch (Exception e) {
            Log.w(TAG, "PGS v2 SDK initialization failed", e);
        }
    }

    private String getGameServicesProjectId() {
        try {
            // The resource is looked up by name; an id of 0 means no string named app_id exists,
            // and any lookup error also falls through to "<missing>", which only appears in the
            // log line.
            int resourceId = getResources().getIdentifier("app_id", "string", getPackageName());
            if (resourceId != 0) {
                return getString(resourceId);
            }
        } catch (Exception ignored) {
        }
        return "<missing>";
    }
}
