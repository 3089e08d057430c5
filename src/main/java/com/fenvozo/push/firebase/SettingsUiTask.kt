package com.fenvozo.push.firebase

import com.fenvozo.base.result.Result
import com.fenvozo.push.PushSettings

/** Hands a settings answer to the caller's listener, posted to the UI thread. */
internal class SettingsUiTask(
    private val listener: (Result, PushSettings?) -> Unit,
    private val result: Result,
    private val settings: PushSettings?,
) : () -> Unit {
    override fun invoke() = listener(result, settings)
}
