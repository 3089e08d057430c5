/*
 * Holds a set of no-argument listeners and runs all of them when Localization reports a language
 * change; adding the same lambda instance twice registers it once.
 */
package com.fenvozo.base.localization

import com.fenvozo.base.helper.ThreadHelper

object LocalizationObserver {
    private val observers = mutableSetOf<() -> Unit>()

    fun observe(observer: () -> Unit) {
        synchronized(observers) {
            observers.add(observer)
        }
    }

    /**
     * Removal matches by equality, so pass the same lambda instance given to observe.
     */
    fun remove(listener: () -> Unit) {
        synchronized(observers) {
            observers.remove(listener)
        }
    }

    internal fun callback() {
        // Snapshot the observers so they are invoked outside the lock
        synchronized(observers) {
            observers.toTypedArray()
        }.let { observers ->
            ThreadHelper.runOnDefaultThread {
                for (item in observers) {
                    item()
                }
            }
        }
    }
}
