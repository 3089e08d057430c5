/*
 * The SDK's own log tags, each carrying the lowercase text written for it.
 */
package com.fenvozo.base.log.model

enum class LogTag(val value: String) {
    CALL("call"),
    CALLBACK("callback"),
    CANCEL("cancel"),
    CLICK("click"),
    REQUEST("request"),
    RESPONSE("response"),
    VIEW("view"),
    WEBVIEW("webview"),
}
