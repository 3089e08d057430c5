package com.fenvozo.view

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/** Registered by a ViewActivity when it is created; it takes itself off the application when that activity is destroyed. */
internal class ViewLifecycleCallback(private val activity: ViewActivity, private val context: Context) : Application.ActivityLifecycleCallbacks {
    override fun onActivityDestroyed(activity: Activity) {
        if (activity === this.activity) {
            (context as Application).unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
