/*
 * STAND-IN for the native anti-tamper library's Java wrapper (the native check is not here).
 * It keeps the user info it is given and answers GCS with a plain status string once started.
 */
package com.security.rhcore;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.MotionEvent;

public class RHNativeWrapper {
    private String userInfo = "";
    private boolean started;
    private boolean paused;
    private int touches;

    public void SUI(String userInfo) {
        this.userInfo = userInfo == null ? "" : userInfo;
    }

    public boolean Start(Activity activity, AssetManager assets, String versionName, Object options) {
        started = activity != null && assets != null;
        Log.d("RHNativeWrapper", "Start " + versionName + " -> " + started);
        return started;
    }

    public String GCS() {
        return started ? "started;user=" + userInfo + ";paused=" + paused + ";touches=" + touches : "";
    }

    public void Resume() {
        paused = false;
    }

    public void Pause() {
        paused = true;
    }

    public void STE(MotionEvent event) {
        touches++;
    }
}
