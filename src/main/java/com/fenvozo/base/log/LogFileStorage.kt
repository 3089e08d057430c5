package com.fenvozo.base.log

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The file side of the log store: each entry is appended, one line "<level> <json>", to a pending
 * file; storePendingFile moves the pending file to the stored one, which keeps the latest
 * MaxStoredBytes of entries across launches.
 */
internal class LogFileStorage(context: Context) {
    private val dir = File(context.filesDir, "sdk_log")
    private val pending = File(dir, "pending.log")
    private val stored = File(dir, "stored.log")

    @Synchronized
    fun storeMessage(message: String, level: String): Boolean = try {
        dir.mkdirs()
        pending.appendText("$level $message\n")
        true
    } catch (e: IOException) {
        false
    }

    @Synchronized
    fun storePendingFile() {
        if (!pending.exists()) return
        try {
            val text = (if (stored.exists()) stored.readText() else "") + pending.readText()
            // Cut at a line start when the oldest entries are dropped.
            stored.writeText(if (text.length <= MaxStoredBytes) text else text.takeLast(MaxStoredBytes).substringAfter('\n'))
            pending.delete()
        } catch (e: IOException) {
            // The pending file stays for the next call.
        }
    }

    private companion object {
        const val MaxStoredBytes = 256 * 1024
    }
}
