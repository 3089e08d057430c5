package com.fenvozo.auth

import android.app.Activity

/** Told, with the initializing activity, each time Auth.initialize succeeds. */
object InitializeObserver {
    private val observers = mutableSetOf<(Activity) -> Unit>()

    @JvmStatic
    fun observe(observer: (Activity) -> Unit) {
        synchronized(observers) { observers.add(observer) }
    }

    internal fun callback(activity: Activity) {
        synchronized(observers) { observers.toList() }.forEach { it(activity) }
    }
}
