/*
 * Runs a callback on the Default, IO or Main coroutine dispatcher.
 */
package com.fenvozo.base.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ThreadHelper {
    fun runOnDefaultThread(action: () -> Unit) {
        // Each call builds a new scope and discards the Job, so callers cannot cancel or await the
        // work.
        CoroutineScope(Dispatchers.Default).launch {
            action.invoke()
        }
    }

    fun runOnIoThread(action: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            action.invoke()
        }
    }

    fun runOnUiThread(action: () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            action.invoke()
        }
    }
}
