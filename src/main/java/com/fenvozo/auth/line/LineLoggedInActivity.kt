package com.fenvozo.auth.line

import com.fenvozo.base.result.Result
import com.linecorp.linesdk.LineApiError

/**
 * Where LineLoginActivity reports the login: callback (result and map) when set, else the one for
 * the outcome.
 */
internal object LineLoggedInActivity {
    var callback: ((Result, Map<String, String>) -> Unit)? = null
    var successCallback: ((Map<String, String>) -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null
    var failureCallback: ((LineApiError) -> Unit)? = null
    var destroyCallback: (() -> Unit)? = null

    fun clear() {
        callback = null
        successCallback = null
        cancelCallback = null
        failureCallback = null
        destroyCallback = null
    }
}
