/*
 * A shared result callback that does nothing with any result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object NoOpResultCallback2 : (Result) -> Unit {
    override fun invoke(it: Result) = Unit
}
