package com.fenvozo.auth.ui

/** Builds a log name from its parts in the given builder (e.g. "LinkFragment" + ".makeLinkList"). */
internal object LogTagBuilder {
    fun buildTag(builder: StringBuilder, tag: String, name: String): String = builder.append(tag).append(name).toString()
}
