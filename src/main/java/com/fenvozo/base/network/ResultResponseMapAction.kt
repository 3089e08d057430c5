/*
 * Binds a three-argument callback to a fixed Result, Response and header map, giving a task that
 * runs the callback later with those values.
 */
package com.fenvozo.base.network

import com.fenvozo.base.result.Result

internal class ResultResponseMapAction(
    private val callback: (Result, Response, Map<String, String>) -> Unit, private val result: Result,
    private val response: Response, private val headers: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        callback(result, response, headers)
    }

}
