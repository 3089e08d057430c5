/*
 * Flushes the platform logger, when one is set, before the base Logger.
 */
package com.fenvozo.log

import android.content.Context
import com.fenvozo.base.log.Logger

class FlushLogsCoroutine(
    private val context: Context,
) {
    fun execute() {
        Log.platformLogger?.flush(context)
        Logger.flush()
    }
}
