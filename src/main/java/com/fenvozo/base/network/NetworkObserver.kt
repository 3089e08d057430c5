package com.fenvozo.base.network

import com.fenvozo.base.helper.ThreadHelper

/**
 * Told when a server answers that the session is no longer valid (codes 40103, 40104, 40303,
 * 40304); the listeners run on the default thread.
 */
object NetworkObserver {
    private val observers = mutableSetOf<() -> Unit>()

    fun observe(observer: () -> Unit) {
        synchronized(observers) { observers.add(observer) }
    }

    internal fun callback() {
        val listeners = synchronized(observers) { observers.toList() }
        ThreadHelper.runOnDefaultThread { listeners.forEach { it() } }
    }
}
