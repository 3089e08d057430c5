package com.fenvozo.auth.ui

/** Builds a log name from a screen's tag and a method suffix (e.g. "LinkFragment" + ".makeLinkList"). */
internal object LogTagBuilder {
    fun buildTag(builder: StringBuilder, tag: String, suffix: String): String =
        builder.append(tag).append(suffix).toString()
}
