/*
 * Callback that accepts a result and optional response and ignores both.
 */
package com.fenvozo.log

import com.fenvozo.base.network.Response
import com.fenvozo.base.result.Result

internal object NoOpResponseCallback : (Result, Response?) -> Unit {
    override fun invoke(result: Result, response: Response?) = Unit
}
