/*
 * Holds a result and an array so the callback can run later as a no-argument function, receiving
 * both unchanged.
 */
package com.fenvozo.auth.googleplaygames

import com.fenvozo.base.result.Result
import org.json.JSONArray

internal class ResultCallback(
    private val callback: (Result, JSONArray?) -> Unit,
    private val result: Result,
    private val array: JSONArray?
) : () -> Unit {
    override fun invoke() {
        callback(result, array)
    }
}
