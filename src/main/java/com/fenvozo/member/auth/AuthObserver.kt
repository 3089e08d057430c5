package com.fenvozo.member.auth

import com.fenvozo.base.helper.ThreadHelper

/** Told (on the default thread) each time the signed-in member changes: sign-in, sign-out. */
object AuthObserver {
    private val observers = mutableSetOf<() -> Unit>()

    @JvmStatic
    fun observe(observer: () -> Unit) {
        synchronized(observers) { observers.add(observer) }
    }

    @JvmStatic
    fun remove(observer: () -> Unit) {
        synchronized(observers) { observers.remove(observer) }
    }

    internal fun callback() {
        val listeners = synchronized(observers) { observers.toList() }
        ThreadHelper.runOnDefaultThread { listeners.forEach { it() } }
    }
}
