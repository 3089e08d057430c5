/*
 * Binds a three-argument callback to fixed arguments so it can be posted as a no-argument task.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class ResultCallbackRunner(private val callback: (Result, Boolean?, String?) -> Unit, private val result: Result, private val success: Boolean?, private val message: String?) : () -> Unit {
    override fun invoke() = callback(result, success, message)
}
