/*
 * Turns app foreground and background changes into auth bookkeeping. When a stop leaves no
 * activity in the foreground, it flags Auth.needsActivation, stops the heartbeat and targeting
 * timers and logs deactivate. The next activity start consumes the flag. It then logs activate and
 * an immediate heartbeat, restarts both timers, and refreshes the token if no refresh job is
 * pending.
 */
package com.fenvozo.member.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.fenvozo.auth.AccessTokenRefreshCallback
import com.fenvozo.base.log.Logger
import com.fenvozo.base.log.model.LogLevel
import com.fenvozo.base.util.Utils

class LifecycleCallback(private val appContext: Context) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Clearing the flag first makes these steps run once per return to the foreground rather
        // than on every activity start.
        if (Auth.needsActivation) {
            Auth.needsActivation = false

            Auth.addAuthLog(appContext, "activate")

            // heartbeat
            Auth.addAuthLog(appContext, "heartbeat", isLogin = true)
            Auth.runHeartbeatTimer(appContext)

            // targeting log
            Logger.startTargetingTimer()

            Logger.trace(LogLevel.INFO, "MemberAuth.activate")

            // A null job means no refresh is scheduled, so any held token is refreshed now.
            if (Auth.tokenRefreshJob == null) {
                val accessToken = Auth.accessToken

                if (accessToken?.hasToken() == true) {
                    accessToken.refresh(appContext, AccessTokenRefreshCallback(appContext))
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        if (!Utils.isForeground(appContext)) {
            Auth.needsActivation = true

            // heartbeat
            Auth.cancelHeartbeatTimer()

            // targeting log
            Logger.cancelTargetingTimer()

            Logger.trace(LogLevel.INFO, "MemberAuth.deactivate")

            Auth.addAuthLog(appContext, "deactivate", isLogin = true)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
