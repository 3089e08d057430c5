package com.fenvozo.base.log.model

/** A log tag: one of the SDK's own (LogTag) or a caller's free text. */
sealed class LogTagValue {
    data class Predefined(val tag: LogTag) : LogTagValue()
    data class Custom(val tag: String) : LogTagValue()
}

/** Takes LogTag values and strings, in any mix; anything else is tagged by its text. */
fun logTagList(vararg tags: Any): List<LogTagValue> = tags.map {
    if (it is LogTag) LogTagValue.Predefined(it) else LogTagValue.Custom(it.toString())
}
