/*
 * Stores a result and map and later passes them to EmailUI's current callback listener.
 */
package com.fenvozo.auth.ui

import com.fenvozo.auth.ui.email.EmailUI
import com.fenvozo.base.result.Result

internal class EmailResultNotifier(
    private val result: Result,
    private val map: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        EmailUI.callbackListener().invoke(result, map)
    }
}
