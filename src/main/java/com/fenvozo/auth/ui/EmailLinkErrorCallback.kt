/*
 * A shared result callback that does nothing with any result.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.result.Result

internal object EmailLinkErrorCallback : (Result) -> Unit {
    override fun invoke(it: Result) = Unit
}
