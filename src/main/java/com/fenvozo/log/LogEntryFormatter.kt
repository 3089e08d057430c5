/*
 * Formats a map entry as key=value, inserting both strings unescaped.
 */
package com.fenvozo.log

internal object LogEntryFormatter : (Map.Entry<String, String>) -> String {
    override fun invoke(entry: Map.Entry<String, String>): String {
        return "${entry.key}=${entry.value}"
    }
}
