/*
 * Wraps a (Result, String?) listener so that every delivery is posted through
 * ThreadHelper.runOnUiThread instead of running on the caller's thread.
 */
package com.fenvozo.auth.ui

import com.fenvozo.base.helper.ThreadHelper
import com.fenvozo.base.result.Result

class ListenerAdapter(private val listener: (Result, String?) -> Unit) : ((Result, String?) -> Unit) {

    override fun invoke(result: Result, string: String?) {
        ThreadHelper.runOnUiThread(DeferredResultDelivery(result, string, listener))
    }
}
