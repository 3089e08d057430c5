/*
 * Keeps a set of auth-change observers in GUID mode, notifies them on the default thread, and
 * otherwise forwards observe and remove to the member auth observer.
 */
package com.fenvozo.auth

import com.fenvozo.base.constants.Constants
import com.fenvozo.base.helper.ThreadHelper

object AuthObserver {

    private val observers = mutableSetOf<(() -> Unit)>()

    internal fun callback() {
        // Copies the set under the lock so observers can add or remove entries while the batch
        // runs elsewhere.
        val lambdas = synchronized(observers) { observers.toTypedArray() }
        ThreadHelper.runOnDefaultThread(ObserverCallbackRunnable(lambdas))
    }

    @JvmStatic
    fun observe(observer: () -> Unit) {
        if (Constants.enableGUID) {
            // As a set, the same lambda instance is stored once however often it is added.
            synchronized(observers) { observers.add(observer) }
        } else {
            com.fenvozo.member.auth.AuthObserver.observe(observer)
        }
    }

    @JvmStatic
    fun remove(listener: () -> Unit) {
        if (Constants.enableGUID) {
            synchronized(observers) { observers.remove(listener) }
        } else {
            com.fenvozo.member.auth.AuthObserver.remove(listener)
        }
    }
}
