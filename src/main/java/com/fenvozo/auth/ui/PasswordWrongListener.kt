/*
 * Ignores the index, reports success to the callback if one was given, and always returns Unit.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal class PasswordWrongListener(private val callback: ((Result) -> Unit)?) : (Int) -> Unit {
    override fun invoke(p1: Int) = callback?.invoke(Result.successResult).let { Unit }
}
