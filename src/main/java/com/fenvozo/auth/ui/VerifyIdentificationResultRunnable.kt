/*
 * Holds a result and an optional value so the listener can be called later with exactly those
 * values.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

class VerifyIdentificationResultRunnable(
    private val result: Result,
    private val value: String?,
    private val listener: (Result, String?) -> Unit,
) : (() -> Unit) {

    override fun invoke() {
        listener.invoke(result, value)
    }
}
