/*
 * Wraps a three-argument callback so that each call is posted through ThreadHelper.runOnUiThread
 * inside a ResultCallbackRunner instead of being invoked directly.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

internal class MainThreadResultDispatcher(private val callback: (Result, Boolean?, String?) -> Unit) : (Result, Boolean?, String?) -> Unit {
    override fun invoke(r: Result, success: Boolean?, message: String?) = ThreadHelper.runOnUiThread(ResultCallbackRunner(callback, r, success, message))
}
