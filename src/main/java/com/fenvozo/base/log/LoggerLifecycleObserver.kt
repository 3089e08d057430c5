package com.fenvozo.base.log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** The app's process coming to the foreground restarts the log policy update; going to the background stops it. */
internal object LoggerLifecycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) = Logger.start()

    override fun onStop(owner: LifecycleOwner) = Logger.cancel()
}
