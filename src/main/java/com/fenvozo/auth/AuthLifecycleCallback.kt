/*
 * Tracks the app moving between foreground and background for Auth across every activity. When an
 * activity starts after the app has gone to the background, it restarts the heartbeat, writes the
 * activate and heartbeat logs, resumes the logger's targeting timer, flushes the logger and
 * refreshes the token if needed. When an activity stops and the app is no longer in the
 * foreground, it stops the heartbeat and targeting timer, logs deactivate and flushes.
 */
package com.fenvozo.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.util.Utils

class AuthLifecycleCallback(private val context: Context) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        if (Auth.inBackground) {
            Auth.inBackground = false
            Auth.runHeartbeatTimer(context)

            Auth.addAuthLog(context, "activate")
            Auth.addAuthLog(context, "heartbeat", flag = true)
            Logger.trace(LogLevel.INFO, "Auth.activate")
            Logger.startTargetingTimer()
            Logger.flush()
            // refresh token
            if (Auth.tokenRefreshJob == null) {
                Auth.getAccessToken()?.let { accessToken ->
                    if (accessToken.hasToken()) {
                        accessToken.refresh(context, AccessTokenRefreshCallback(context))
                    }
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (!Utils.isForeground(context)) {
            Auth.inBackground = true
            Auth.cancelHeartbeatTimer()

            Auth.addAuthLog(context, "deactivate", flag = true)
            Logger.trace(LogLevel.INFO, "Auth.deactivate")
            Logger.cancelTargetingTimer()
            Logger.flush()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
