package com.fenvozo.auth.ui.email

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

/** A screen's listener that passes each result on to the caller's listener on the UI thread. */
internal class UiThreadListener(
    private val listener: (Result, Map<String, String>) -> Unit
) : (Result, Map<String, String>) -> Unit {
    override fun invoke(result: Result, extras: Map<String, String>) =
        ThreadHelper.runOnUiThread(ListenerRunnable(result, extras, listener))
}
