/*
 * Maps log levels to wire strings; from turns unknown or differently cased strings into DEBUG.
 */
package com.fenvozo.base.log.model

enum class LogLevel(
    val value: String
) {
    INFO("info"),
    DEBUG("debug"),
    ERROR("error"),
    TEST("test");

    companion object {
        fun from(value: String): LogLevel {
            return entries.firstOrNull { it.value == value } ?: DEBUG
        }
    }
}
